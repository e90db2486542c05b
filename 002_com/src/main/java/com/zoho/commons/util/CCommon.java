/*
 * Static helpers for startup configuration: loading one properties file, finding a named
 * configuration file in each module listed in module.xml under the context conf directory, and
 * joining strings through CommonUtil.
 */
package com.zoho.commons.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class CCommon {

  public static final Logger LOGGER = Logger.getLogger(CCommon.class.getName());

  private CCommon() {
  }

  /**
   * Reads the file with Properties.load from an InputStream, which decodes it as ISO 8859-1; the
   * stream is closed either way, and an I/O failure is logged as SEVERE and then rethrown
   * unchanged.
   */
  public static Properties loadProperties(File propertiesFile) throws IOException {
    try {
      Properties properties = new Properties();
      try (InputStream in = Files.newInputStream(propertiesFile.toPath())) {
        properties.load(in);
      }
      return properties;
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "[ZCL-Util] Exception while loading properties ", e);
      throw e;
    }
  }

  public static List<File> getConfFileFromAllModules(String confFileName) throws IOException {
    List<File> fileList = null;
    try {
      if (StringUtils.isNotBlank(confFileName)) {
        // Parses module.xml into a DataObject; parse and data access failures are wrapped in an
        // IOException below, so callers handle one exception type.
        DataObject moduleDo = Xml2DoConverter.transform(ZCLProperties.CONTEXT_CONF_DIR + File.separator + "module.xml");
        Iterator<String> moduleNames = moduleDo.get("Module", "MODULENAME");
        while (moduleNames.hasNext()) {
          String moduleName = moduleNames.next();
          File conf = new File(ZCLProperties.CONTEXT_CONF_DIR + File.separator + moduleName + File.separator + confFileName);
          // Modules without the file are skipped; e.g. modules a and b where only b holds the file
          // yield a one-element list, in module.xml order.
          if (conf.exists()) {
            if (fileList == null) {
              fileList = new ArrayList<>();
            }
            fileList.add(conf);
          }
        }
      }
    } catch (DataAccessException | SAXException e) {
      throw new IOException(e);
    }
    // A blank name or no match gives an empty list rather than null, and either list returned is
    // unmodifiable.
    return fileList != null ? Collections.unmodifiableList(fileList) : Collections.emptyList();
  }

  /**
   * Joins the given parts into one String, in order.
   */
  public static String concatenate(String... parts) {
    return CommonUtil.concatenate(parts);
  }

}
