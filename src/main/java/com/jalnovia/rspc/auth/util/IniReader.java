/*
 * Flattens every section of an ini resource into one map, so keys such as dataSource.url can be
 * looked up without naming their section.
 */
package com.jalnovia.rspc.auth.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.config.Ini;

public class IniReader {

    // Key/values of every section of an ini file; the path may start with classpath:, url: or file:
    public static Map<String, Object> readIniFile(String path) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (Ini.Section section : Ini.fromResourcePath(path).getSections()) {
            // A key that appears in two sections keeps the value from the later one.
            values.putAll(section);
        }
        return values;
    }
}
