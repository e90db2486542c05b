/*
 * Builds the application home path from the Configuration key "app.home" and derives its conf
 * directory. The nested ZCLProperties loads conf/ZCL/zcl-config.properties once, when that class
 * is first used, and its getters read and parse values from it.
 */
package com.zoho.commons.util;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertiesUtil {

	private static final Logger LOGGER = Logger.getLogger(PropertiesUtil.class.getName());

	public static final String CONTEXT_HOME = Configuration.getString("app.home");
	
	public static final String CONTEXT_CONF_DIR = CONTEXT_HOME + File.separator + "conf";

	public static class ZCLProperties {
		private static final Properties PROPS = new Properties();
		
		static {
			try {
				String propFile = CONTEXT_HOME + File.separator + "conf" + File.separator + "ZCL" + File.separator + "zcl-config.properties";
				try (InputStream in = new FileInputStream(propFile)) {
					PROPS.load(in);
				} 
			} catch (IOException e) {
				// A load failure is only logged, which leaves PROPS empty, so every later lookup
				// sees missing keys.
				LOGGER.log(Level.SEVERE, "Exception while loading properties :" + e.getMessage(),e);
			}
		}
		
		public static String getString(String key) {
			// A missing key returns null.
			return PROPS.getProperty(Objects.requireNonNull(key));
		}
		
		public static long getLong(String key) {
			// A missing key reaches Long.parseLong as null and throws NumberFormatException.
			return Long.parseLong(PROPS.getProperty(Objects.requireNonNull(key)));
		}
		
		public static int getInt(String key) {
			// A missing key throws NullPointerException here, not NumberFormatException.
			return Integer.parseInt(Objects.requireNonNull(PROPS.getProperty(Objects.requireNonNull(key))));
		}
		
		public static boolean getBoolean(String key) {
			// A missing key, or any text other than "true" in any letter case, gives false.
			return Boolean.parseBoolean(PROPS.getProperty(Objects.requireNonNull(key)));
		}
	}	
}
