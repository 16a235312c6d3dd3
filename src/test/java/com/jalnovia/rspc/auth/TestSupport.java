/*
 * Shared by both test classes: captures what code prints, writes a throwaway ini file, and runs
 * one-parameter SQL on the users table using the connection settings in shiro-jdbc.ini on the
 * classpath.
 */
package com.jalnovia.rspc.auth;

import com.jalnovia.rspc.auth.util.IniReader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

public class TestSupport {

    public interface Job {
        void run() throws Exception;
    }

    // What a job prints on System.out
    public static String output(Job job) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make every println reach the buffer and decode the same way when it
        // is read below.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            job.run();
        } finally {
            // Restored in finally, so a job that throws does not leave later tests printing into
            // the buffer.
            System.setOut(original);
        }
        return out.toString("UTF-8");
    }

    public static String iniFile(String text) throws Exception {
        Path file = Files.createTempFile("shiro", ".ini");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        // The file is removed when the JVM exits, not when the test ends.
        file.toFile().deleteOnExit();
        // A plain file path, which the tests pass as the config property.
        return file.toString();
    }

    // Runs sql on the users table with the username as its one parameter; returns the first column of a query's first row
    public static String users(String sql, String username) throws Exception {
        Map<String, Object> ini = IniReader.readIniFile("classpath:shiro-jdbc.ini");
        try (Connection conn = DriverManager.getConnection((String) ini.get("dataSource.url"),
                (String) ini.get("dataSource.username"), (String) ini.get("dataSource.password"));
             PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, username);
            // execute returns false for an update or a delete, so those return null.
            if (!statement.execute()) {
                return null;
            }
            ResultSet rows = statement.getResultSet();
            return rows.next() ? rows.getString(1) : null;
        }
    }
}
