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

/**
 * Static helpers for loading properties files and finding per-module conf files.
 */
public class CommonUtil
{

    public static final Logger LOGGER = Logger.getLogger( CommonUtil.class.getName() );

    /**
     * Read a file and loads the properties from it and returns as {@link Properties} object
     *
     * @param file the properties file
     * @return the {@link Properties} object corresponding to the properties in file
     * @throws IOException
     */
    public static Properties loadProperties( File file ) throws IOException
    {
        try
        {
            Properties prop = new Properties();
            // try-with-resources closes the stream before the properties are returned, even when
            // load fails.
            try ( InputStream in = ZCLInputStream.wrap( new FileInputStream( file ) ) )
            {
                prop.load( in );
            }
            return prop;
        }
        catch( IOException e )
        {
            // Failures are logged, then rethrown unchanged, so callers still see the same
            // IOException.
            LOGGER.log( Level.SEVERE, "[ZCL-Util] Exception while loading properties ", e );
            throw e;
        }
    }

    /**
     * Get all the conf file present from all the module folder as a list of file according to the given fileName
     * @param fileName filename to get the file present in the module's conf folder
     * @return A list of all the conf file present in all the module specified in fileName
     * @throws DataAccessException when there is a problem in loading the conf/module.xml file to read all the module name
     * @throws SAXException
     * @throws IOException
     */
    public static List<File> getConfFileFromAllModules( String fileName ) throws DataAccessException, SAXException, IOException
    {
        List<File> fileList = new ArrayList<>();
        // Module names come from the Module rows of conf/module.xml. A read or parse failure
        // propagates as the declared exceptions.
        DataObject module = Xml2DoConverter.transform( PropertiesUtil.CONTEXT_CONF_DIR + File.separator + "module.xml" );
        module.get( "Module", "MODULENAME" ).forEachRemaining( value ->
        {
            String moduleName = ( String ) value;
            // Looks for conf/<module>/<fileName>. Modules without that file are skipped, so the
            // list can be empty but is never null.
            File shardConfFile = new File( PropertiesUtil.CONTEXT_CONF_DIR + File.separator + moduleName + File.separator + fileName );
            if ( shardConfFile.exists() )
            {
                fileList.add( shardConfFile );
            }
        } );
        return fileList;
    }

    /**
     * Joins the given parts into one String, in order.
     *
     * @param parts the strings to join
     * @return the joined String
     */
    public static String concatenate( String... parts )
    {
        return String.join( "", parts );
    }
}
