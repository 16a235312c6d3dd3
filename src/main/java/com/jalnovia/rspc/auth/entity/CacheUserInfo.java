/*
 * Immutable holder for one cache-file entry: username, stored password, when it was recorded and
 * the realm name. CacheFileRealm reads the password and uses the date to reject stale entries.
 */
package com.jalnovia.rspc.auth.entity;

import java.util.Date;

public class CacheUserInfo {
    private String username;
    private String password;
    private Date date;
    private String realm;

    public CacheUserInfo(String username, String password, Date date, String realm) {
        this.username = username;
        this.password = password;
        this.date = date;
        this.realm = realm;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Date getDate() {
        return date;
    }

    public String getRealm() {
        return realm;
    }
}
