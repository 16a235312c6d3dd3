/*
 * Authenticates StatelessToken requests by recomputing an HMAC-SHA256 digest of the request body
 * with a key held for the user. The keys map is filled through setKeys, as an ini line such as
 * statelessRealm.keys = alice:k1, bob:k2 does. The realm returns its own digest as the stored
 * credential, and Shiro's credentials matcher then compares that with the token's digest, so this
 * class never compares the two itself.
 */
package com.jalnovia.rspc.auth.realm;

import com.jalnovia.rspc.auth.authc.StatelessToken;
import com.jalnovia.rspc.auth.util.AESUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class StatelessRealm extends AuthorizingRealm {

    public void setKeys(Map<String, String> keys) {
        this.keys = keys;
    }

    protected Map<String, String> keys = new HashMap<String, String>();

    @Override
    public boolean supports(AuthenticationToken token) {
        // Any other token type makes Shiro skip this realm rather than fail in the cast below.
        return token instanceof StatelessToken;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principalCollection) {
        // No roles or permissions are ever granted by this realm.
        return null;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
        StatelessToken statelessToken = (StatelessToken) authenticationToken;
        String username = (String) statelessToken.getPrincipal();
        String key = keys.get(username);
        if (key == null) {
            // A user with no key fails before any digest work is done.
            throw new UnknownAccountException("No key for user " + username);
        }
        // Server digest: HMAC-SHA256 of the body with the user's key, compared with the client digest
        String serverDigest;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The hex is lowercase, so a client digest written in uppercase does not match; a
            // missing "body" field throws a NullPointerException, which the catch below turns into
            // an AuthenticationException.
            serverDigest = AESUtils.parseByte2HexStr(mac.doFinal(statelessToken.getParams().get("body").getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new AuthenticationException(e);
        }
        return new SimpleAuthenticationInfo(username, serverDigest, getName());
    }
}
