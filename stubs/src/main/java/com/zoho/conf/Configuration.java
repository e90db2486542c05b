/*
 * Stand-in for the host's configuration service: values from the system properties,
 * then from ${app.home}/conf/configuration.properties when that file exists.
 */
package com.zoho.conf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

public class Configuration {

    private static volatile Properties fileProperties;

    public static String getString(String key) {
        String value = System.getProperty(key);
        return value != null ? value : getFileProperties().getProperty(key);
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public static Integer getInteger(String key) {
        String value = getString(key);
        return value != null ? Integer.valueOf(value.trim()) : null;
    }

    private static Properties getFileProperties() {
        Properties props = fileProperties;
        if (props == null) {
            props = new Properties();
            String home = System.getProperty("app.home");
            if (home != null) {
                File file = new File(home, "conf" + File.separator + "configuration.properties");
                if (file.isFile()) {
                    try (InputStream in = Files.newInputStream(file.toPath())) {
                        props.load(in);
                    } catch (IOException e) {
                        throw new IllegalStateException("Cannot read " + file, e);
                    }
                }
            }
            fileProperties = props;
        }
        return props;
    }
}
