/*
 * Checks a username_hex token first against the cache file and, only if that fails, against the
 * realms in a Shiro ini configuration. simpleLogin decrypts the hex part into the password and
 * runs the cache check on a CacheThread that is joined before its result is read. A realm login
 * that succeeds is written back to the cache file. generateToken builds the token format that
 * simpleLogin takes apart.
 */
package com.jalnovia.rspc.auth.authc;

import com.jalnovia.rspc.auth.util.AESUtils;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticateAdapter implements Authenticate {

    static Logger logger = LoggerFactory.getLogger(AuthenticateAdapter.class.getName());

    /**
     * Any exception from simpleLogin, such as a token with no underscore or a bad hex part, is
     * printed and reported as a failed login.
     */
    @Override
    public boolean authc(String token, String config) {
        try {
            return simpleLogin(token, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean simpleLogin(String token, String shiroConfig) throws Exception {
        String username = null;
        String encryptedPasswrod = null;

        // Only the first two underscore-separated parts are used; a token without an underscore
        // throws ArrayIndexOutOfBoundsException here, which authc turns into false.
        String[] tokenArgs = token.split("_");
        username = tokenArgs[0];
        encryptedPasswrod = tokenArgs[1];
        byte[] encryptedContent = AESUtils.parseHexStr2Byte(encryptedPasswrod);
        // Decrypts with the username as the second argument, the same pair generateToken encrypts
        // with, so the result is the clear password.
        byte[] content = AESUtils.decrypt(encryptedContent, username);
        String password = new String(content);

        // The cache check gets the hex ciphertext as its credential, which is what updateCacheFile
        // stores below, while the Shiro realms get the decrypted password.
        UsernamePasswordToken encryptToken = new UsernamePasswordToken(username, encryptedPasswrod);
        UsernamePasswordToken usernamePasswordToken = new UsernamePasswordToken(username, password);

        CacheThread thread = new CacheThread(encryptToken);
        thread.start();
        // Joining at once makes the cache lookup synchronous and makes the thread's write to
        // isCacheAuthcSuccess visible here; if the wait is interrupted, the field may still hold
        // its initial false.
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean cacheLoginsuccess = thread.isCacheAuthcSuccess;
        boolean isAuthcSuccess = cacheLoginsuccess;

        if (cacheLoginsuccess == false) {
            Factory<org.apache.shiro.mgt.SecurityManager> factory = new IniSecurityManagerFactory(shiroConfig);
            org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();

            SecurityUtils.setSecurityManager(securityManager);
            Subject subject = new Subject.Builder(securityManager).buildSubject();
            try {
                logger.info("Starting login authenticate!!!");
                subject.login(usernamePasswordToken);
            } catch (AuthenticationException e) {
                logger.error(e.toString());
            }
            // On success the username, ciphertext and realm names go to the cache file, so a later
            // call with this token can be answered from the cache.
            if (subject.isAuthenticated()) {
                logger.info("Authentication success from " + subject.getPrincipals().getRealmNames());
                logger.info("Update userinfo to cache file");
                System.out.println("Authenticated Success from " + subject.getPrincipals().getRealmNames());
                // Update to cache file
                CacheAuthc.updateCacheFile(username, encryptedPasswrod, subject.getPrincipals().getRealmNames().toString());
                isAuthcSuccess = true;
            } else {
                System.out.println("Authenticated Failed");
                isAuthcSuccess = false;
            }

            subject.logout();
        }

        return isAuthcSuccess;

    }

    public static String generateToken(String username, String password) {
        byte[] content = AESUtils.encrypt(password, username);
        String encryptPwd = AESUtils.parseByte2HexStr(content);
        String token = username + "_" + encryptPwd;

        return token;
    }

    static class CacheThread extends Thread {
        private UsernamePasswordToken token;

        private boolean isCacheAuthcSuccess = false;

        CacheThread(String name) {
            super(name);
        }

        CacheThread(UsernamePasswordToken token) {
            this.token = token;
        }

        @Override
        public void run() {
            try {
                // An exception here leaves the result false, so simpleLogin falls back to the
                // Shiro realms.
                isCacheAuthcSuccess = CacheAuthc.cacheLogin(token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
