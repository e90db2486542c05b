/*
 * Builds the service-specific prefix that every Stratus bucket name in this package carries. The
 * service name is read once, at class load, from the SDK's ConfigurationService. If it is blank
 * the class still loads, but every later prefix request fails with ZCLException.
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
    ConfigurationService configService = ComponentRegistry.resolve(ConfigurationService.class);
    // The name is lower-cased, so a configured Mail and mail give the same prefix.
    String serviceName = configService.getServiceName().toLowerCase();
    if (StringUtils.isBlank(serviceName)) {
      LOGGER.log(Level.SEVERE,
              "[ZCL-Stratus] invalid stratus service name in stratus.properties. StratusAccessApi cannot be used "
                      + ":: stratusServiceName : {0}", serviceName);
      // Stored as null rather than throwing, so class loading succeeds and getBucketNamePrefix
      // reports the problem when it is used.
      serviceName = null;
    }
    SERVICE_NAME = serviceName;
  }

  private StratusUtil() {
    throw new IllegalStateException("Not to be initialized");
  }

  static String getModifiedBucketName(String bucketName) {
    Preconditions.checkArgument(StringUtils.isNotBlank(bucketName), "Invalid bucket name : %s", bucketName);

    // Example: service mail, id 42 and bucket docs give mail-42-docs. A blank bucket name fails
    // first with IllegalArgumentException.
    return getBucketNamePrefix() + "-" + bucketName;
  }

  static String getBucketNamePrefix() {
    if (SERVICE_NAME == null) {
      throw new ZCLException("Service name not configured in Stratus.properties. Cannot Use "
              + "StratusAccessApi without configuring service");
    }
    // The second part is read from ServiceInfoHolder on every call and is not cached here.
    return SERVICE_NAME + "-" + ServiceInfoHolder.getIdForStratusBucketName();
  }
}
