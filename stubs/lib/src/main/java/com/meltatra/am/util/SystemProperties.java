/*
 * Stand-in for the identity server's configuration properties (the identity server is an outside
 * product; this is not its code). A key is read from the Java system properties, then from an
 * "AMConfig.properties" file on the class path when one is there.
 */
package com.meltatra.am.util;

import java.io.InputStream;
import java.util.Properties;

public class SystemProperties {

    private static Properties file;

    /**
     * Returns the value of the key, or null when neither source has it.
     */
    public static synchronized String get(String key) {
        String v = System.getProperty(key);
        if (v != null) {
            return v;
        }
        if (file == null) {
            file = new Properties();
            try (InputStream in = SystemProperties.class.getClassLoader().getResourceAsStream("AMConfig.properties")) {
                if (in != null) {
                    file.load(in);
                }
            } catch (Exception e) {
                // no file: system properties only
            }
        }
        return file.getProperty(key);
    }
}
