/*
 * Command-line entry point that picks an action from the type system property: print a token,
 * check a token through AuthenticateAdapter, or print a SHA-256 hash of a password. The instance
 * methods login and authentication run Shiro logins with credentials or a token taken from system
 * properties, using the Shiro ini path in the config property. login also records a SHA-1 digest
 * of the password in a database. It calls initialDatabase first, which loads the connection
 * settings into static fields. Every path reads its inputs from system properties, so the JVM must
 * be started with the ones that path needs.
 */
package com.jalnovia.rspc.auth.authc;

import com.jalnovia.rspc.auth.dao.UserDAO;
import com.jalnovia.rspc.auth.util.AESUtils;
import com.jalnovia.rspc.auth.util.IniReader;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.crypto.hash.SimpleHash;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Duplicates")
public class Authentication {

    /**
     * Filled by initialDatabase from shiro-jdbc.ini on the classpath and read by login when it
     * opens the connection.
     */
    private static String DB_URL = null;

    private static String DB_USERNAME = null;

    private static String DB_PASSWORD = null;

    /**
     * Written only by this class's CacheThread.
     */
    private static boolean isCacheAuthcSuccess = false;

    static Logger logger = LoggerFactory.getLogger(Authentication.class.getName());

    Sha256Hash sha256Hash = new Sha256Hash();

    public static void main(String[] args) throws Exception {
        // A missing type property leaves type null, and a switch on a null String throws
        // NullPointerException before any case is chosen.
        String type = System.getProperty("type");
        // Generate new encrypt password
        switch (type) {
            case "encrypt":
                String token = generateToken();
                System.out.println(token);
                System.out.println("end date : " + new Date());
                break;
            // Authentication
            case "decrypt":
                simpleLogin();
                break;
            case "sha-256":
                String simpleHash = generateShaPwd();
                System.out.println(simpleHash);
                break;
            default:
                System.out.println("type error");
        }
    }

    /**
     * The boolean from authc is discarded; any output comes from the adapter's own printing, which
     * happens only when the cache check fails.
     */
    private static void simpleLogin() {
        String token = System.getProperty("token");
        String shiroConfig = System.getProperty("config");
        try {
            AuthenticateAdapter authcAdapter = new AuthenticateAdapter();
            authcAdapter.authc(token, shiroConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same token format as AuthenticateAdapter.generateToken, with the username and password read
     * from system properties.
     */
    private static String generateToken() {
        String username = System.getProperty("username");
        String password = System.getProperty("password");
        byte[] content = AESUtils.encrypt(password, username);
        String encryptPwd = AESUtils.parseByte2HexStr(content);
        String token = username + "_" + encryptPwd;

        return token;
    }

    /**
     * SimpleHash with no salt and one iteration; toString gives the digest as hex.
     */
    private static String generateShaPwd() {
        String password = System.getProperty("password");
        String simpleHash = new SimpleHash("SHA-256", password).toString();
        return simpleHash;
    }

    /**
     * Takes the username and password from the first two array elements and prints the token
     * instead of returning it.
     */
    private static void generateToken(String[] args) {
        String username = args[0];
        String password = args[1];
        byte[] content = AESUtils.encrypt(password, username);
        String encryptPwd = AESUtils.parseByte2HexStr(content);
        String token = username + "_" + encryptPwd;
        System.out.println(token);
    }

    /**
     * initialDatabase must run first, because the JDBC URL and credentials used after a successful
     * login are kept in static fields that it fills.
     */
    public void login() throws Exception {
        // get db value from shiro-jdbc.ini
        initialDatabase();
        String username = System.getProperty("username");
        String password = System.getProperty("password");
        String shiroConfig = System.getProperty("config");

        // Login
        Factory<org.apache.shiro.mgt.SecurityManager> factory = new IniSecurityManagerFactory(shiroConfig);
        org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
        // Set security instance
        SecurityUtils.setSecurityManager(securityManager);
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        UsernamePasswordToken token = new UsernamePasswordToken(username, password);
        // Digest the password with SHA-1
        String encryptedPassword = encryptPassword("SHA", password);

        try {

            subject.login(token);
        } catch (AuthenticationException e) {
            logger.error(e.toString());
        }
        // Only an authenticated subject reaches the database. The digest is written by updating
        // the user's row, and a row is inserted when the update reports no success.
        if (subject.isAuthenticated()) {
            // Update to Database;
            Connection conn = null;
            try {
                // Loads the MySQL driver class so that DriverManager can resolve DB_URL.
                Class.forName("com.mysql.jdbc.Driver");
                UserDAO userDao = new UserDAO();
                conn = DriverManager.getConnection(DB_URL, DB_USERNAME, DB_PASSWORD);
                boolean success = userDao.updateByUsername(conn, username, encryptedPassword);
                if (!success) {
                    success = userDao.insertByUsername(conn, username, encryptedPassword);
                }
                if (success) {
                    System.out.println("Authenticated Success");
                } else {
                    System.out.println("Database Exception");
                }

            } catch (Exception e) {
                logger.error(e.toString());
            } finally {
                // The connection is closed on every outcome, including a failed update or insert.
                if (conn != null) {
                    conn.close();
                }
            }

        } else {
            System.out.println("Authenticated Failed");
        }
    }


    /**
     * Here the token is username_digest. The username, the client digest and the body property
     * travel together in a StatelessToken, and whichever realm the ini configures for that token
     * decides the result.
     */
    public void authentication() throws Exception {
        String username = null;
        String clientDigest = null;
        String token = System.getProperty("token");
        String body = System.getProperty("body");
        String shiroConfig = System.getProperty("config");

        Map<String, String> map = new HashMap<String, String>();
        String[] tokenArgs = token.split("_");
        username = tokenArgs[0];
        clientDigest = tokenArgs[1];

        map.put("body", body);
        // Generate a token
        StatelessToken statelessToken = new StatelessToken(username, map, clientDigest);
        // Compare digest
        Factory<org.apache.shiro.mgt.SecurityManager> factory = new IniSecurityManagerFactory(shiroConfig);
        org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
        // Set security instance
        SecurityUtils.setSecurityManager(securityManager);
        Subject subject = new Subject.Builder(securityManager).buildSubject();
        try {
            subject.login(statelessToken);

        } catch (AuthenticationException e) {
            logger.error(e.toString());
        }
        if (subject.isAuthenticated()) {
            System.out.println("Authenticated Success");
        } else {
            System.out.println("Authenticated Failed");
        }

        subject.logout();
    }

    /**
     * A key missing from the ini becomes the string "null" through String.valueOf rather than a
     * null reference.
     */
    private void initialDatabase() {
        Map<String, Object> ini = IniReader.readIniFile("classpath:shiro-jdbc.ini");
        DB_URL = String.valueOf(ini.get("dataSource.url"));
        DB_USERNAME = String.valueOf(ini.get("dataSource.username"));
        DB_PASSWORD = String.valueOf(ini.get("dataSource.password"));
    }


    /**
     * Returns the input unchanged when it is null or empty, or when the algorithm is neither MD5
     * nor a SHA-1 spelling. Returns null when digesting fails.
     */
    private String encryptPassword(String algorithm, String _password) {

        String sEncrypted = _password;
        if (_password != null && _password.length() > 0) {
            boolean bMD5 = algorithm.equalsIgnoreCase("MD5");
            boolean bSHA = algorithm.equalsIgnoreCase("SHA") || algorithm.equalsIgnoreCase("SHA1") || algorithm.equalsIgnoreCase("SHA-1");
            if (bSHA || bMD5) {
                // The standard MessageDigest name SHA means SHA-1, so all three SHA spellings map
                // to it.
                String sAlgorithm = "MD5";
                if (bSHA)
                    sAlgorithm = "SHA";

                try {
                    MessageDigest md = MessageDigest.getInstance(sAlgorithm);
                    // Hashes the UTF-8 bytes; SHA-1, for example, yields 20 bytes before
                    // parseByte2HexStr converts them.
                    md.update(_password.getBytes("UTF-8"));
                    sEncrypted = AESUtils.parseByte2HexStr(md.digest());
                } catch (Exception e) {
                    sEncrypted = null;
                }
            }
        }
        return sEncrypted;
    }

    /**
     * Same cache-login runner as in AuthenticateAdapter, but it stores the outcome in this class's
     * static isCacheAuthcSuccess.
     */
    static class CacheThread extends Thread {
        private UsernamePasswordToken token;

        CacheThread(String name) {
            super(name);
        }

        CacheThread(UsernamePasswordToken token) {
            this.token = token;
        }

        @Override
        public void run() {
            try {
                isCacheAuthcSuccess = CacheAuthc.cacheLogin(token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
