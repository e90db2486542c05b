/*
 * Reads configuration files. loadProperties parses one properties file through a ZCLInputStream
 * wrapper. getConfFileFromAllModules reads the module.xml found under PropertiesUtil's conf
 * directory and collects the named file from each listed module's own subdirectory.
 */
package com.zoho.commons.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.zoho.commons.io.ZCLInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class CommonUtil {
	public static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());
	
	/**
	 * load Properties for Files
	 * @throws IOException
	 */
	public static Properties loadProperties(File file) throws IOException {
		try {
			Properties properties = new Properties();
			// The stream is closed once loading ends, whether load succeeds or throws.
			try (InputStream in = new ZCLInputStream(new FileInputStream(file))) {
				properties.load(in);
			}
			return properties;
		} catch (IOException e) {
			// The failure is logged and the same exception is rethrown, so callers still see it.
			LOGGER.log(Level.SEVERE, "[ZCL-Util] Exception while loading properties ", e);
			throw e;
		}
	}

    /**
     * returns the given file from the conf directory of every module that has it
     * @throws DataAccessException
     * @throws SAXException
     * @throws IOException
     */
    public static List<File> getConfFileFromAllModules(String fileName) throws DataAccessException, SAXException, IOException {
        List<File> fileList = new ArrayList<>();
        // A parse or data failure on module.xml propagates as one of the declared exceptions, and
        // no list is returned.
        DataObject module = Xml2DoConverter.transform(PropertiesUtil.CONTEXT_CONF_DIR + File.separator + "module.xml");
        // Modules without the file are skipped, so an empty list means no module has it. For
        // example, if modules A and B are listed and only conf/B/fileName exists, the list holds
        // that one file.
        module.get("Module", "MODULENAME").forEachRemaining(o -> {
            String moduleName = (String) o;
            File shardConfFile = new File(PropertiesUtil.CONTEXT_CONF_DIR + File.separator + moduleName + File.separator + fileName);
            if (shardConfFile.exists()) {
                fileList.add(shardConfFile);
            }
        });
        return fileList;
    }
}
