/*
 * Builds and strips the prefix that scopes bucket names to this service. The service name is read
 * once at class load, lowercased and stored as null when blank, so the class still loads but every
 * name conversion then fails.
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
	  // A blank name is logged and set to null, so the failure is deferred to getBucketNamePrefix
	  // instead of breaking class initialisation.
	  String stratusServiceName = StringUtils.lowerCase(((ConfigurationService) ComponentRegistry.resolve(ConfigurationService.class)).getServiceName());
	  if(StringUtils.isBlank(stratusServiceName)) {
		  LOGGER.log(Level.SEVERE, "[ZCL-Stratus] invalid stratus service name in stratus.properties. StratusAccessApi cannot be used :: stratusServiceName : {0}", stratusServiceName);
		  stratusServiceName = null;
	  }
	  SERVICE_NAME = stratusServiceName;
  }

  private StratusUtil() {
    throw new IllegalStateException("Not to be initialized");
  }

  public static String getModifiedBucketName(String bucketName) {
    Preconditions.checkArgument(StringUtils.isNotBlank(bucketName), "Invalid bucket name : %s", bucketName);
    // Example: service name "svc", id "7" and bucket "docs" give "svc-7-docs".
    return getBucketNamePrefix() + "-" + bucketName;
  }

  public static String getOriginalBucketName(String bucketName) {
    Preconditions.checkArgument(StringUtils.isNotBlank(bucketName), "Invalid bucket name : %s", bucketName);
    // Removes the first occurrence of the prefix plus a dash, so "svc-7-docs" returns "docs", and
    // a name without the prefix comes back unchanged.
    return bucketName.replaceFirst(getBucketNamePrefix() + "-", "");
  }

  static String getBucketNamePrefix() {
	  if(SERVICE_NAME == null) {
		  throw new ZCLException("Service name not configured in Stratus.properties. Cannot Use StratusAccessApi without configuring service");
	  }
	  return SERVICE_NAME + "-" + ServiceInfoHolder.getIdForStratusBucketName();
  }
}
