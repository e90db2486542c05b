package com.zoho.commons.util;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.commons.db.rdbms.enums.DBType;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A util class which handles the properties
 */
public class PropertiesUtil
{

    private static final Logger LOGGER = Logger.getLogger( PropertiesUtil.class.getName() );

    /**
     * Home directory of the application, read from the "app.home" configuration
     */
    public static final String CONTEXT_HOME = Configuration.getString( "app.home" );

    /**
     * Get the conf directory present in the context home as a constant
     */
    public static final String CONTEXT_CONF_DIR = CONTEXT_HOME + File.separator + "conf";

    /**
     * Type of the database in use; falls back to MySQL when it cannot be determined
     */
    public static final DBType DB_TYPE = initDBType();

    /**
     * Runs once at class load. Only SQLException falls back to MySQL; any other exception fails
     * class initialization.
     */
    private static DBType initDBType()
    {
        try
        {
            return DBType.fromStringValue( RelationalAPI.getInstance().getDBAdapter().getDBType() );
        }
        catch( SQLException e )
        {
            LOGGER.log( Level.SEVERE, "Exception during DB_TYPE init : ", e );
        }

        return DBType.MYSQL;
    }

    /**
     * Util class wrapping the ZCL properties. Loads the properties from <code>${app.home}/conf/ZCL/zcl-config.properties</code>
     */
    public static class ZCLProperties
    {
        public static final String CONTEXT_HOME = PropertiesUtil.CONTEXT_HOME;

        public static final String CONTEXT_CONF_DIR = PropertiesUtil.CONTEXT_CONF_DIR;

        private static final Properties PROPS = new Properties();

        /**
         * Runs on first use of ZCLProperties. If the file cannot be read, PROPS stays empty and
         * every key reads as missing.
         */
        static
        {
            try
            {
                String propFile = CONTEXT_HOME + File.separator + "conf" + File.separator + "ZCL" + File.separator + "zcl-config.properties";

                try ( InputStream in = new FileInputStream( propFile ) )
                {
                    PROPS.load( in );
                }
            }
            catch( IOException e )
            {
                LOGGER.log( Level.SEVERE, "Exception while loading properties :" + e.getMessage(), e );
            }
        }

        /**
         * Loads the properties if not loaded yet; the class initializer does the loading, so repeated calls do nothing.
         */
        public static void initialize()
        {
        }

        public static DBType getDBType()
        {
            return DB_TYPE;
        }

        public static String getString( String key )
        {
            return PROPS.getProperty( Objects.requireNonNull( key ) );
        }

        public static long getLong( String key )
        {
            // A missing key throws NumberFormatException, since parseLong rejects null.
            return Long.parseLong( PROPS.getProperty( Objects.requireNonNull( key ) ) );
        }

        public static int getInt( String key )
        {
            // A missing key throws NullPointerException here, from the outer requireNonNull.
            return Integer.parseInt( Objects.requireNonNull( PROPS.getProperty( Objects.requireNonNull( key ) ) ) );
        }

        public static boolean getBoolean( String key )
        {
            // A missing key, or any value other than "true" in any case, gives false.
            return Boolean.parseBoolean( PROPS.getProperty( Objects.requireNonNull( key ) ) );
        }
    }
}
