/*
 * Checks a username and password against the local cache file through a Shiro security manager
 * that holds only CacheFileRealm. It also writes entries to that file. The two methods share no
 * state in memory; the file links them, since an entry saved by updateCacheFile is what a later
 * cacheLogin is checked against.
 */
package com.jalnovia.rspc.auth.authc;

import com.jalnovia.rspc.auth.entity.CacheUserInfo;
import com.jalnovia.rspc.auth.realm.CacheFileRealm;
import com.jalnovia.rspc.auth.util.CacheFileUtil;

import java.io.IOException;
import java.util.Date;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheAuthc {

    static Logger logger = LoggerFactory.getLogger(CacheAuthc.class.getName());

    /**
     * Built once when the class loads and reused by every call; it is not installed as the global
     * SecurityUtils manager, so other logins never reach the cache realm through it.
     */
    private static final SecurityManager securityManager = new DefaultSecurityManager(new CacheFileRealm());

    public static boolean cacheLogin(UsernamePasswordToken token) {
        // A fresh subject on each call, so no login state carries over from one call to the next.
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        try {
            subject.login(token);
        } catch (AuthenticationException e) {
            logger.info("Cache login failed: " + e.getMessage());
            return false;
        }
        System.out.println("Authenticated Success from " + subject.getPrincipals().getRealmNames());
        // Logging out straight after the check leaves nothing authenticated behind; the caller
        // gets only the boolean.
        subject.logout();
        return true;
    }

    public static void updateCacheFile(String username, String encryptedPassword, String realmNames) {
        try {
            // The entry is stamped with the current time, and an IOException is only logged, so
            // the caller goes on as if the save had worked.
            CacheFileUtil.saveUser(new CacheUserInfo(username, encryptedPassword, new Date(), realmNames));
        } catch (IOException e) {
            logger.error(e.toString());
        }
    }
}
