/*
 * Reads application.properties from the classpath once, on the first getProperty call, and answers
 * every later lookup from that cached copy; an absent key gives null.
 */
package com.torrara.api.component;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

// The program's own settings: application.properties on the classpath
public class DBConfig {

    private static Properties properties;

    public static synchronized String getProperty(String key) {
        if (properties == null) {
            Properties loaded = new Properties();
            try (InputStream in = DBConfig.class.getResourceAsStream("/application.properties")) {
                loaded.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Assigned only after a full load, so a failed read leaves the cache empty and the
            // next call tries again.
            properties = loaded;
        }
        return properties.getProperty(key);
    }
}
