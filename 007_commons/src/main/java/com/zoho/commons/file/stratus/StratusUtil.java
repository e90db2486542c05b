/*
 * Reads the service name once, when the class loads, and joins it with an id to form a prefix for
 * bucket names. For service "App", id "12" and bucket "logs", the result is "app-12-logs".
 */
package com.zoho.commons.file.stratus;

import com.google.common.base.Preconditions;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class StratusUtil {

    private static final Logger LOGGER = Logger.getLogger(StratusUtil.class.getName());

    private static final String SERVICE_NAME;

    static {
        // The name is lowercased; null stays null through lowerCase and is then caught by the
        // blank check.
        String stratusServiceName = StringUtils.lowerCase(ComponentRegistry.resolve(ConfigurationService.class).getServiceName());
        if(StringUtils.isBlank(stratusServiceName)) {
            LOGGER.log(Level.SEVERE,"[ZCL-Stratus] invalid stratus service name in stratus.properties. StratusAccessApi cannot be used :: stratusServiceName : {0}", new Object[] { stratusServiceName});
            // A blank name is stored as null, so class loading still succeeds and the error
            // appears only when a prefix is requested.
            stratusServiceName = null;
        }
        SERVICE_NAME = stratusServiceName;
    }

    private StratusUtil() {
        throw new IllegalStateException("Not to be initialized");
    }

    public static String getModifiedBucketName(String bucketName) {
        // Rejects a null or blank bucket name with IllegalArgumentException before any prefix
        // lookup.
        Preconditions.checkArgument(StringUtils.isNotBlank(bucketName),"Invalid bucket name : %s", new Object[] {bucketName});
        return getBucketNamePrefix() + "-" + bucketName;
    }

    static String getBucketNamePrefix() {
        if (SERVICE_NAME == null) {
            // Every prefixed bucket operation fails here until a service name is configured.
            throw new ZCLException("Service name not configured in Stratus.properties. Cannot Use StratusAccessApi without configuring service");
        }
        return SERVICE_NAME + "-" + ServiceInfoHolder.getIdForStratusBucketName();
    }
}
