package com.zoho.commons.file.stratus;

import com.google.common.base.Preconditions;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The StratusUtil class provides utility methods for working with Stratus buckets and names.
 */
public class StratusUtil {

  private static final Logger LOGGER = Logger.getLogger(StratusUtil.class.getName());
  private static final String SERVICE_NAME;
  static {
    // Resolved once at class load, and the name is lowercased before use in bucket names.
    String stratusServiceName = ((ConfigurationService) ComponentRegistry.resolve(ConfigurationService.class)).getServiceName().toLowerCase();
    // A blank name does not stop class loading. SERVICE_NAME stays null, and each later prefix
    // request throws instead.
    if (StringUtils.isBlank(stratusServiceName))
    {
      LOGGER.log(Level.SEVERE, "[ZCL-Stratus] invalid stratus service name in stratus.properties. StratusAccessApi cannot be used :: stratusServiceName : {0}", stratusServiceName);
      stratusServiceName = null;
    }
    SERVICE_NAME = stratusServiceName;
  }

  /**
   * Modifies the provided bucket name by adding the bucket name prefix.
   *
   * @param bucketName The name of the bucket to be modified.
   * @return The modified bucket name.
   * @throws IllegalArgumentException If the bucket name is blank or invalid.
   */
  static String getModifiedBucketName(String bucketName) {
    Preconditions.checkArgument(StringUtils.isNotBlank(bucketName), "Invalid bucket name : %s", bucketName);
    // With prefix "svc-12", the bucket "docs" becomes "svc-12-docs".
    return getBucketNamePrefix() + "-" + bucketName;
  }

  /**
   * Gets the bucket name prefix based on the service name and service info ID.
   *
   * @return The bucket name prefix.
   * @throws ZCLException If the service name is not configured.
   */
  static String getBucketNamePrefix() {
    // Fails on every call while no service name is configured.
    if (SERVICE_NAME == null) {
      throw new ZCLException("Service name not configured in Stratus.properties. Cannot Use StratusAccessApi without configuring service");
    }
    // Service name and stratus bucket ID joined by "-". For example, "svc" and 12 give "svc-12".
    return SERVICE_NAME + "-" + ServiceInfoHolder.getIdForStratusBucketName();
  }

}
