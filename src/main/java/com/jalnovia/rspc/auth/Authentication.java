/*
 * Command-line entry points that log a user in through an Apache Shiro security manager, built
 * from an INI path given as the "config" system property. main dispatches on -Dtype: "encrypt"
 * prints a username_hex token whose second part is the password encrypted by AESUtils with the
 * username as the second argument, and "decrypt" splits such a token, reverses the encryption and
 * logs in with the recovered password. The instance methods follow the same
 * build-subject-then-login pattern: login stores a hex digest of the password through UserDAO once
 * Shiro accepts it, and authentication presents a StatelessToken built from a request body and a
 * client digest. The static database fields are filled by initialDatabase, which login calls
 * first.
 */
package com.jalnovia.rspc.auth;

import com.jalnovia.rspc.auth.util.AESUtils;
import com.jalnovia.rspc.auth.util.IniReader;
import com.jalnovia.rspc.auth.authc.StatelessToken;
import com.jalnovia.rspc.auth.dao.UserDAO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Authentication {
	/**
	 * Shared by all instances and set only by initialDatabase, so they stay null until login has
	 * run it.
	 */
	private static String DB_URL = null;
	private static String DB_USERNAME = null;
	private static String DB_PASSWORD = null;
	
	
	static Logger logger = LoggerFactory.getLogger(Authentication.class.getName());
	
	public static void main(String[] args) throws Exception {
		//-Dtype=encrypt -Dusername= -Dpassword=
		//-Dtype=decrypt -Dtoken= -Dconfig=
		String type = System.getProperty("type");
		// Switching on a null String throws NullPointerException, so running without -Dtype fails
		// here rather than printing "type error".
		switch(type) {
			case "encrypt":
				generateToken();
				break;
			case "decrypt":
				simpleLogin();
				break;
			default:
				System.out.println("type error");
		}
	}
	
	private static void generateToken() {
		String username = System.getProperty("username");
		String password = System.getProperty("password");
		byte[] content = AESUtils.encrypt(password, username);
		String encryptPwd = AESUtils.parseByte2HexStr(content);
		
		// simpleLogin splits on "_" and reads parts 0 and 1, so a username containing an
		// underscore would not round-trip.
		String token = username+"_"+encryptPwd;
		
		System.out.println(token);
	}
	
	
	public static void simpleLogin() throws Exception {
		String username = null;
		String encryptedPassword = null;
		
		String token = System.getProperty("token");
		String shiroConfig = System.getProperty("config");
		// A missing token throws NullPointerException, and a token without "_" throws
		// ArrayIndexOutOfBoundsException at the next lines.
		String[] tokenArgs = token.split("_");
		username = tokenArgs[0];
		encryptedPassword = tokenArgs[1];
		
		byte[] encryptedContent = AESUtils.parseHexStr2Byte(encryptedPassword);
		byte[] content = AESUtils.decrypt(encryptedContent, username);
		// Decodes the decrypted bytes with the platform default charset.
		String password = new String(content);
		
		Factory<org.apache.shiro.mgt.SecurityManager> factory = new IniSecurityManagerFactory(shiroConfig);
		org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
		// Replaces the process-wide security manager, so each call rebuilds Shiro state from the
		// given config.
		SecurityUtils.setSecurityManager(securityManager);
		Subject subject = new Subject.Builder(securityManager).buildSubject();

		UsernamePasswordToken usernamePasswordToken = new UsernamePasswordToken(username,password);
		 // A rejected login is only logged, and the outcome is read afterwards from
		 // isAuthenticated.
		 try {
			 subject.login(usernamePasswordToken);
         } catch ( AuthenticationException e ) {
            logger.error(e.toString());
         }

		 if( subject.isAuthenticated()) {
			 // Reports which configured realm or realms accepted the credentials.
			 System.out.println("Authenticated Success from "+subject.getPrincipals().getRealmNames());
			 
		 } else {
			 System.out.println("Authenticated Failed");
		 }
		 subject.logout();
	}

	public void login() throws Exception {
		// Must run before the connection below, otherwise DB_URL and the credentials are null.
		initialDatabase();
		
		String username = System.getProperty("username");
		String password = System.getProperty("password");
		String shiroConfig = System.getProperty("config"); 
		
		Factory<org.apache.shiro.mgt.SecurityManager> factory = new IniSecurityManagerFactory(shiroConfig);
		org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
		SecurityUtils.setSecurityManager(securityManager);
		Subject subject = new Subject.Builder(securityManager).buildSubject();

		UsernamePasswordToken token = new UsernamePasswordToken(username,password);
		// The digest is computed before login, and it is stored only if Shiro accepts the plain
		// password.
		String encryptedPassword = this.encryptPassword("SHA", password);
		 try {
	            subject.login(token);
         } catch ( AuthenticationException e ) {
            logger.error(e.toString());
         }
		 
		 if( subject.isAuthenticated()) {
			 Connection conn = null;
			// Load correct driver for backend database system
			 try {
				 Class.forName("com.mysql.jdbc.Driver");
				 UserDAO userDao = new UserDAO();
				 conn = DriverManager.getConnection(DB_URL,DB_USERNAME,DB_PASSWORD);
				 // Tries an update first and falls back to an insert when the update reports
				 // failure, so the row is created on first login and overwritten afterwards.
				 boolean success = userDao.updateByUsername(conn, username, encryptedPassword);
				 if(!success) {
						 success = userDao.insertByUsername(conn, username, encryptedPassword);
				 }
				 if(success) {
					 System.out.println("Authenticated Success");
				 } else {
					 System.out.println("Database Exception");	 
				 }
			 } catch (Exception e) {
				 logger.error(e.toString());
			 } finally {
				 // Closes the connection in finally so it is released even when the driver or DAO
				 // throws.
				 if (conn != null) {
					 conn.close();
				 }
			 }
		 } else {
			 System.out.println("Authenticated Failed");
		 }
	}
	
	public void authentication() throws Exception {
		String username = null; 
		String clientDigest = null;
		
		String token = System.getProperty("token");
		String body = System.getProperty("body");
		String shiroConfig = System.getProperty("config");
		Map<String, String> map = new HashMap<String,String>();
		
		// Same format as simpleLogin: part 0 is the username and part 1 is the client digest.
		String[] tokenArgs = token.split("_");

		username = tokenArgs[0];
		clientDigest = tokenArgs[1];
		
		map.put("body", body);
		// The configured realm decides whether the client digest matches the body carried in the
		// map.
		StatelessToken statelessToken = new StatelessToken(username, map,clientDigest);
		
		
		Factory<org.apache.shiro.mgt.SecurityManager> factory = new IniSecurityManagerFactory(shiroConfig);
		org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
		SecurityUtils.setSecurityManager(securityManager);
		Subject subject = new Subject.Builder(securityManager).buildSubject();

		
		try {
			subject.login(statelessToken);
		} catch ( AuthenticationException e ) {
			logger.error(e.toString());
		}

		if( subject.isAuthenticated()) {
			System.out.println("Authenticated Success");
		} else {
			System.out.println("Authenticated Failed");
		}

		subject.logout();

		
	}
	private void initialDatabase() {
		Map<String, Object> ini = IniReader.readIniFile("classpath:shiro-jdbc.ini");
		// String.valueOf turns a missing key into the text "null", not a null reference.
		DB_URL= String.valueOf(ini.get("dataSource.url"));
		DB_USERNAME = String.valueOf(ini.get("dataSource.username"));
		DB_PASSWORD = String.valueOf(ini.get("dataSource.password"));
	}
	private String encryptPassword( String algorithm, String _password )
	{
	        String sEncrypted = _password;
	        // A null or empty password is returned unchanged.
	        if ( _password != null && _password.length() > 0)
	        {
	            boolean bMD5 = algorithm.equalsIgnoreCase("MD5");
	            boolean bSHA = algorithm.equalsIgnoreCase("SHA") || algorithm.equalsIgnoreCase("SHA1") || algorithm.equalsIgnoreCase("SHA-1");

	            if ( bSHA || bMD5 )
	            {
	               // Any name other than the MD5 and SHA aliases skips hashing and returns the
	               // plain password.
	               String sAlgorithm = bMD5 ? "MD5" : "SHA";

	               try {
	            	   java.security.MessageDigest md = java.security.MessageDigest.getInstance(sAlgorithm);
	            	   md.update(_password.getBytes("UTF-8"));
	            	   // hex-encode the digest bytes
	            	   StringBuilder hex = new StringBuilder();
	            	   for (byte b : md.digest()) {
	            		   // Masks to an unsigned value and pads to two digits: byte -1 becomes
	            		   // "ff" and 10 becomes "0a", so a 20-byte SHA digest gives 40
	            		   // characters.
	            		   hex.append(String.format("%02x", b & 0xff));
	            	   }
	                   sEncrypted = hex.toString();  
	               }
	               catch ( Exception e) {
	                   // A digest or encoding failure yields null, which is then passed on to
	                   // UserDAO.
	                   sEncrypted = null;
	               }
	            }
	        }
	        return sEncrypted;        
	    }
	
}
