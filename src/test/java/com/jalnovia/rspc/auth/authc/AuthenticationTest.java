/*
 * Tests the authc-package Authentication program, which adds a cache file on top of the ini realm,
 * together with CacheAuthc, CacheFileUtil and the stateless digest check. Input goes in through
 * system properties and output is read from captured standard output, as TestSupport provides. The
 * cache file is deleted before every test, so each one starts with no cached users.
 */
package com.jalnovia.rspc.auth.authc;

import static com.jalnovia.rspc.auth.TestSupport.iniFile;
import static com.jalnovia.rspc.auth.TestSupport.output;
import static com.jalnovia.rspc.auth.TestSupport.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnovia.rspc.auth.entity.CacheUserInfo;
import com.jalnovia.rspc.auth.util.CacheFileUtil;

import java.nio.file.Files;
import java.util.Date;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.Before;
import org.junit.Test;

public class AuthenticationTest {

    // SHA-256 of "secret", as -Dtype=sha-256 prints it
    static final String SECRET_SHA256 = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411";

    /**
     * Makes the ini realm hash the submitted password with SHA-256 and compare the result with the
     * hex in [users], so user lines are written as name = SECRET_SHA256.
     */
    static final String SHA256_INI = "[main]\nsha256Matcher = org.apache.shiro.authc.credential.Sha256CredentialsMatcher\n"
            + "iniRealm.credentialsMatcher = $sha256Matcher\n[users]\n";

    @Before
    public void clearCache() throws Exception {
        // Without this, an entry saved by one test could let another test log in from cache.
        Files.deleteIfExists(CacheFileUtil.CACHE_FILE);
    }

    static String main(String type) throws Exception {
        System.setProperty("type", type);
        return output(() -> Authentication.main(new String[0]));
    }

    /**
     * Sets the token and config properties, then runs the decrypt mode.
     */
    static String decrypt(String token, String config) throws Exception {
        System.setProperty("token", token);
        System.setProperty("config", config);
        return main("decrypt");
    }

    @Test
    public void encryptPrintsTokenAndDate() throws Exception {
        System.setProperty("username", "alice");
        System.setProperty("password", "secret");
        String[] lines = main("encrypt").split("\n");
        // The printed token equals AuthenticateAdapter.generateToken for the same username and
        // password.
        assertEquals(AuthenticateAdapter.generateToken("alice", "secret"), lines[0]);
        assertTrue(lines[0].matches("alice_[0-9a-f]{32}"));
        // The second line starts with a fixed prefix followed by a date.
        assertTrue(lines[1].startsWith("end date : "));
    }

    @Test
    public void sha256AndUnknownType() throws Exception {
        System.setProperty("password", "secret");
        assertEquals(SECRET_SHA256 + "\n", main("sha-256"));
        // An unknown type prints only "type error".
        assertEquals("type error\n", main("nothing"));
    }

    @Test
    public void decryptLogsInFromIniThenFromCache() throws Exception {
        String token = AuthenticateAdapter.generateToken("ivy", "secret");
        // The first login goes through the ini realm and must leave a cache entry whose password
        // is the hex after the underscore.
        assertEquals("Authenticated Success from [iniRealm]\n", decrypt(token, iniFile(SHA256_INI + "ivy = " + SECRET_SHA256)));
        assertEquals(token.split("_")[1], CacheFileUtil.getByUser("ivy").getPassword());

        String withoutIvy = iniFile(SHA256_INI + "other = " + SECRET_SHA256);
        // The ini file no longer lists ivy, so success here can only come from the cache realm,
        // whose name begins with its class name.
        assertTrue(decrypt(token, withoutIvy).startsWith("Authenticated Success from [com.jalnovia.rspc.auth.realm.CacheFileRealm"));
        // A token made with the wrong password fails in both realms.
        assertEquals("Authenticated Failed\n", decrypt(AuthenticateAdapter.generateToken("ivy", "wrong"), withoutIvy));
    }

    @Test
    public void outOfDateEntryIsRefusedAndIniDecidesAgain() throws Exception {
        String hex = AuthenticateAdapter.generateToken("jay", "secret").split("_")[1];
        // Dated 26 hours back, an age at which the cache login is expected to refuse the entry.
        Date old = new Date(System.currentTimeMillis() - 26L * 60 * 60 * 1000);
        CacheFileUtil.saveUser(new CacheUserInfo("jay", hex, old, "[iniRealm]"));
        assertFalse(CacheAuthc.cacheLogin(new UsernamePasswordToken("jay", hex)));

        String config = iniFile(SHA256_INI + "jay = " + SECRET_SHA256);
        // The ini realm accepts the token and saves the entry again.
        assertEquals("Authenticated Success from [iniRealm]\n", decrypt("jay_" + hex, config));
        // the entry is replaced, dated now
        assertTrue(CacheFileUtil.getByUser("jay").getDate().after(old));
        // The refreshed entry now passes the cache login on its own.
        assertTrue(CacheAuthc.cacheLogin(new UsernamePasswordToken("jay", hex)));
    }

    @Test
    public void userWithoutEntryIsNotInCache() {
        assertNull(CacheFileUtil.getByUser("nobody"));
        // With no entry, the cache login refuses any password.
        assertFalse(CacheAuthc.cacheLogin(new UsernamePasswordToken("nobody", "00")));
    }

    @Test
    public void loginStoresSha1PasswordInDatabase() throws Exception {
        // Deleting kim first makes the first login insert a row and the second update it.
        users("DELETE FROM users WHERE username = ?", "kim");
        System.setProperty("username", "kim");
        System.setProperty("password", "pw1");
        System.setProperty("config", iniFile("[users]\nkim = pw1"));
        assertEquals("Authenticated Success\n", output(() -> new Authentication().login()));
        assertEquals("02c1b23edd0f83008ce1160f5add4eb1eebed792", users("SELECT password FROM users WHERE username = ?", "kim"));

        System.setProperty("password", "pw2");
        System.setProperty("config", iniFile("[users]\nkim = pw2"));
        assertEquals("Authenticated Success\n", output(() -> new Authentication().login()));
        // The stored value changes when the password changes.
        assertEquals("f11015c05b916de93e56fe74872b30431c660233", users("SELECT password FROM users WHERE username = ?", "kim"));

        System.setProperty("password", "wrong");
        // A failed login leaves the stored password as it was.
        assertEquals("Authenticated Failed\n", output(() -> new Authentication().login()));
        assertEquals("f11015c05b916de93e56fe74872b30431c660233", users("SELECT password FROM users WHERE username = ?", "kim"));
    }

    @Test
    public void authenticationChecksBodyDigest() throws Exception {
        // printf %s hello | openssl dgst -sha256 -hmac k1
        String digest = "958a91d085768abe7198288c5e5b2e19398498ed33e20d8353ec2cf5cbd33729";
        System.setProperty("config", iniFile("[main]\nstatelessRealm = com.jalnovia.rspc.auth.realm.StatelessRealm\n"
                + "statelessRealm.keys = alice:k1, bob:k2"));
        System.setProperty("body", "hello");
        System.setProperty("token", "alice_" + digest);
        // The digest made with k1 passes for alice.
        assertEquals("Authenticated Success\n", output(() -> new Authentication().authentication()));
        System.setProperty("token", "bob_" + digest);
        // Bob's key is k2, so the same digest fails for him.
        assertEquals("Authenticated Failed\n", output(() -> new Authentication().authentication()));
        System.setProperty("token", "alice_" + digest);
        System.setProperty("body", "hello!");
        // Changing the body to "hello!" changes the server digest, so the digest made for "hello"
        // fails.
        assertEquals("Authenticated Failed\n", output(() -> new Authentication().authentication()));
    }
}
