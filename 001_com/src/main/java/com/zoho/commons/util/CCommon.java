package com.zoho.commons.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * Utility for common properties
 */
public class CCommon
{
    public static final Logger LOGGER = Logger.getLogger(CCommon.class.getName());

    /**
     * Not expect to instantiate
     */
    private CCommon()
    {
    }

    /**
     * Loads properties for the specified file
     * @param file - file to get properties, exception will be thrown if the file is non existing
     * @return properties instance
     * @exception IOException if the file can't be loaded
     */
    public static Properties loadProperties(File file) throws IOException
    {
        // The stream is closed on every path. A missing or unreadable file is logged and the same
        // IOException is rethrown, so callers still see the failure.
        try(InputStream in = new FileInputStream(file))
        {
            Properties prop = new Properties();
            prop.load(in);
            return prop;
        }
        catch(IOException ex)
        {
            LOGGER.log(Level.SEVERE, "[ZCL-Util] Exception while loading properties ", ex);
            throw ex;
        }
    }

    /**
     * Gets the file from all the existing modules (based on module.xml)
     * @param fileName - this file need to be present under module directory
     * @return unmodifiable list of the existing files, empty if none
     */
    public static List<File> getConfFileFromAllModules(String fileName) throws IOException
    {
        // The list is created only when a first matching file is found. A blank name or no matches
        // returns an immutable empty list.
        List<File> fileList = null;
        try
        {
            if(StringUtils.isNotBlank(fileName))
            {
                // module.xml is read again on every call. Parse and data errors are rethrown as
                // IOException with the original cause kept.
                DataObject module = Xml2DoConverter.transform(ZCLProperties.CONTEXT_CONF_DIR+File.separator+"module.xml");

                // Files come back in the order modules appear in module.xml, at most one per
                // module.
                for(Iterator it = module.get("Module", "MODULENAME"); it.hasNext();)
                {
                    String moduleName = (String) it.next();

                    File shardConfFile = new File(ZCLProperties.CONTEXT_CONF_DIR+File.separator+moduleName+File.separator+fileName);
                    if(shardConfFile.exists())
                    {
                        if(fileList == null)
                        {
                            fileList = new ArrayList<>();
                        }
                        fileList.add(shardConfFile);
                    }
                }
            }
        }
        catch (DataAccessException | SAXException ex)
        {
            throw new IOException(ex);
        }
        // Callers cannot modify the result in either case.
        return fileList != null ? Collections.unmodifiableList(fileList) : Collections.emptyList();
    }
}
