/*
 * Loads application.properties from the classpath once, when the class initializes, and serves raw
 * lookups from it; a failed load is logged and rethrown, so the class cannot initialize.
 */
package com.lorveno.props;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropsUtil {
    private static Properties configProperties;
    private static final Logger log = LoggerFactory.getLogger(PropsUtil.class);
    private static final String PROPS_DEFAULT = "/application.properties";

    static {

        try {
            configProperties = new Properties();
            try (InputStream resourceAsStream = PropsUtil.class.getResourceAsStream(PROPS_DEFAULT)) {
                // A missing resource gives a null stream, so load throws into the catch below.
                configProperties.load(resourceAsStream);
            }
            log.info("Loaded Properties file Successfully");

        } catch (Exception e) {
            log.warn("failed to Load Properties file", e);
            throw new RuntimeException(e);
        }
    }

    public static Object getValue(Object key) {
        return configProperties.get(key);
    }

    public static String getValueAsString(String key) {
        // A missing key returns null; a non-String value throws ClassCastException.
        return (String) configProperties.get(key);
    }

}
