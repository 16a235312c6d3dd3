/*
 * Keeps a small user cache as a tab-separated text file in the working directory, one line per
 * user. getByUser scans the lines for the first exact username match and parses it into a
 * CacheUserInfo. saveUser rereads the file, drops that user's old line and rewrites everything
 * with the new line at the end, so each user has at most one entry.
 */
package com.jalnovia.rspc.auth.util;

import com.jalnovia.rspc.auth.entity.CacheUserInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CacheFileUtil {

    // One line a user: username, encrypted password hex, date and realm names, separated by tabs
    public static final Path CACHE_FILE = Paths.get("auth-cache.txt");

    /**
     * The format keeps whole seconds, so a date read back has lost its milliseconds.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static CacheUserInfo getByUser(String username) {
        for (String line : readLines()) {
            String[] fields = line.split("\t");
            // Lines without exactly four fields are passed over; split drops trailing empty
            // strings, so a line with an empty realm field has only three.
            if (fields.length == 4 && fields[0].equals(username)) {
                try {
                    // A new SimpleDateFormat is made on each call, since one instance is not safe
                    // to share between threads.
                    return new CacheUserInfo(fields[0], fields[1], new SimpleDateFormat(DATE_FORMAT).parse(fields[2]), fields[3]);
                } catch (ParseException e) {
                    // A date that will not parse ends the search with null rather than going on to
                    // later lines.
                    return null;
                }
            }
        }
        return null;
    }

    public static void saveUser(CacheUserInfo userInfo) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String line : readLines()) {
            if (!line.startsWith(userInfo.getUsername() + "\t")) {
                lines.add(line);
            }
        }
        lines.add(String.join("\t", userInfo.getUsername(), userInfo.getPassword(),
                new SimpleDateFormat(DATE_FORMAT).format(userInfo.getDate()), userInfo.getRealm()));
        // The whole file is overwritten, and created if it does not exist.
        Files.write(CACHE_FILE, lines, StandardCharsets.UTF_8);
    }

    private static List<String> readLines() {
        try {
            return Files.readAllLines(CACHE_FILE, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, so the first save starts a new file.
            return Collections.emptyList();
        }
    }
}
