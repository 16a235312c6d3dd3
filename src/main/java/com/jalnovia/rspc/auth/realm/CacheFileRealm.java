/*
 * Shiro realm that checks a username against entries in the cache file and rejects entries older
 * than overHour hours. doGetAuthenticationInfo looks the user up through CacheFileUtil and returns
 * the stored password, so the realm's credentials matcher compares it with the submitted
 * credential. It supplies no authorization data.
 */
package com.jalnovia.rspc.auth.realm;

import com.jalnovia.rspc.auth.entity.CacheUserInfo;
import com.jalnovia.rspc.auth.util.CacheFileUtil;

import java.util.Date;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class CacheFileRealm extends AuthorizingRealm {

    /**
     * The setter lets the ini configuration change the expiry window, which defaults to 24 hours.
     */
    public void setOverHour(long overHour) {
        this.overHour = overHour;
    }

    protected long overHour = 24;

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principalCollection) {
        return null;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
        // Only UsernamePasswordToken is accepted; any other token type fails this cast with
        // ClassCastException.
        UsernamePasswordToken upToken = (UsernamePasswordToken) authenticationToken;
        String username = upToken.getUsername();

        // Null username is invalid
        if (username == null) {
            throw new AccountException("Null usernames are not allowed by this realm.");
        }

        SimpleAuthenticationInfo info = null;
        CacheUserInfo userInfo = CacheFileUtil.getByUser(username);
        if (userInfo != null) {
            // An expired entry fails the login at once, with its own message distinct from the
            // not-found case.
            if (isOutOfDate(userInfo.getDate())) {
                throw new AuthenticationException("UserInfo is out of date.");
            }
            String password = userInfo.getPassword();
            info = new SimpleAuthenticationInfo(username, password, getName());
            return info;
        }
        throw new AuthenticationException("No users find in cache file.");
    }

    private boolean isOutOfDate(Date date) {
        // Whole hours elapsed since the cached date, compared with overHour
        Date now = new Date();
        // Integer division truncates to whole hours. For example, 24 hours 59 minutes gives 24,
        // which is not above the default 24, so the entry is still valid; 25 hours expires it.
        long overHourTime = (now.getTime() - date.getTime()) / 1000 / 60 / 60;
        if (overHourTime > overHour) {
            return true;
        }
        return false;
    }
}
