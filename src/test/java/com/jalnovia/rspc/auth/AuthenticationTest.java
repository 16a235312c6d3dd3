/*
 * Drives the root-package Authentication program through system properties and checks what it
 * prints. TestSupport captures the standard output, writes the ini files and reaches the users
 * table. Properties set by one test stay set for the next, so each test sets every property it
 * relies on.
 */
package com.jalnovia.rspc.auth;

import static com.jalnovia.rspc.auth.TestSupport.iniFile;
import static com.jalnovia.rspc.auth.TestSupport.output;
import static com.jalnovia.rspc.auth.TestSupport.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The older program: a direct Shiro login, no cache
public class AuthenticationTest {

    /**
     * Sets the mode, runs main with no arguments, and returns everything it printed.
     */
    static String main(String type) throws Exception {
        System.setProperty("type", type);
        return output(() -> Authentication.main(new String[0]));
    }

    @Test
    public void encryptThenDecrypt() throws Exception {
        System.setProperty("username", "lee");
        System.setProperty("password", "pw1");
        String token = main("encrypt").trim();
        // The token is the username, an underscore, then 32 lowercase hex characters.
        assertTrue(token.matches("lee_[0-9a-f]{32}"));

        System.setProperty("config", iniFile("[users]\nlee = pw1"));
        System.setProperty("token", token);
        // The same token passes while the ini password is pw1 and fails once it is pw2, so the
        // token carries the password and the ini file decides.
        assertEquals("Authenticated Success from [iniRealm]\n", main("decrypt"));
        System.setProperty("config", iniFile("[users]\nlee = pw2"));
        assertEquals("Authenticated Failed\n", main("decrypt"));
    }

    @Test
    public void loginStoresSha1PasswordInDatabase() throws Exception {
        // Removing max first makes the first login take the insert path and the second the update
        // path.
        users("DELETE FROM users WHERE username = ?", "max");
        System.setProperty("username", "max");
        System.setProperty("password", "pw1");
        System.setProperty("config", iniFile("[users]\nmax = pw1"));
        assertEquals("Authenticated Success\n", output(() -> new Authentication().login()));
        System.setProperty("password", "pw2");
        System.setProperty("config", iniFile("[users]\nmax = pw2"));
        assertEquals("Authenticated Success\n", output(() -> new Authentication().login()));
        assertEquals("f11015c05b916de93e56fe74872b30431c660233", users("SELECT password FROM users WHERE username = ?", "max"));
    }

    @Test
    public void authenticationChecksBodyDigest() throws Exception {
        // printf %s hello | openssl dgst -sha256 -hmac k2
        System.setProperty("config", iniFile("[main]\nstatelessRealm = com.jalnovia.rspc.auth.realm.StatelessRealm\n"
                + "statelessRealm.keys = alice:k1, bob:k2"));
        System.setProperty("body", "hello");
        System.setProperty("token", "bob_2d111a53e379188167b3fb0090eacc10474ae38674adcf2c2320f41ac41f90c9");
        // One digest passes for bob, whose key is k2, and fails for alice, whose key is k1, so the
        // user's key decides as well as the body.
        assertEquals("Authenticated Success\n", output(() -> new Authentication().authentication()));
        System.setProperty("token", "alice_2d111a53e379188167b3fb0090eacc10474ae38674adcf2c2320f41ac41f90c9");
        assertEquals("Authenticated Failed\n", output(() -> new Authentication().authentication()));
    }
}
