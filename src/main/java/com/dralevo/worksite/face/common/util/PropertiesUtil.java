/*
 * Reads application.properties from the classpath as UTF-8 once, at class initialization, and
 * looks values up by key.
 */
package com.dralevo.worksite.face.common.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 读取classpath下的application.properties
 */
public class PropertiesUtil {

    private static final Properties PROPERTIES = new Properties();

    static {
        // If the file is absent, the null stream makes the reader's constructor throw, so class
        // initialization fails.
        try (Reader reader = new InputStreamReader(
                PropertiesUtil.class.getClassLoader().getResourceAsStream("application.properties"), StandardCharsets.UTF_8)) {
            PROPERTIES.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("application.properties can not be read", e);
        }
    }

    public static String getValue(String key) {
        // Null for a key the file does not define.
        return PROPERTIES.getProperty(key);
    }
}
