/*
 * Holds the one ServiceInfoSupplier registered for the process and serves checked lookups from it
 * for the dataspace name and the stratus bucket id, plus the queue client properties.
 * registerSupplier must run before any getter. A second registration, or a lookup before
 * registration, throws ZCLException, and blank values from the supplier are rejected the same way.
 */
package com.zoho.commons.util;

import com.zoho.commons.ServiceInfoSupplier;
import com.zoho.commons.exception.ZCLException;
import com.zoho.conf.Configuration;
import com.zoho.queue.agent.ZQProperties;

import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ServiceInfoHolder {

    private static ServiceInfoSupplier _serviceInfoSupplierInstance;

    public static void registerSupplier(ServiceInfoSupplier serviceInfoSupplier) {
        if (_serviceInfoSupplierInstance != null) {
            throw new ZCLException("[ZCL] Service Info supplier already registered :: " + _serviceInfoSupplierInstance.getClass().getName());
        }
        // A null supplier throws NullPointerException before the assignment, so the holder stays
        // unregistered and a later call can still register.
        _serviceInfoSupplierInstance = Objects.requireNonNull(serviceInfoSupplier);
    }

    public static ServiceInfoSupplier getSupplierInstance() {
        if (_serviceInfoSupplierInstance == null) {
            throw new ZCLException("[ZCL] Service info supplier not registered");
        }
        return _serviceInfoSupplierInstance;
    }

    public static String getDataspaceName() {
        String dataspaceName = getSupplierInstance().getDataspaceName();
        // Null, empty and whitespace-only names all count as blank and raise ZCLException with the
        // returned value in the message.
        if (StringUtils.isBlank(dataspaceName)) {
            throw new ZCLException("Invalid dataspace Name returned :: " + dataspaceName);
        }
        return dataspaceName;
    }

    public static String getIdForStratusBucketName() {
        String bucketNameId = getSupplierInstance().getIdForStratusBucketName();
        if (StringUtils.isBlank(bucketNameId)) {
            throw new ZCLException("Invalid stratus bucket name Id returned :: " + bucketNameId);
        }
        return bucketNameId;
    }

    /**
     * Builds the queue client properties from the zqueue.* keys of the ZCL properties. Outside production it also
     * sets the zq.server.domain system property process-wide and adds the non-SAS DC and dev deployment keys.
     */
    public static ZQProperties getZQProperties() {
        Properties properties = new Properties();
        // Properties is a Hashtable, so a null value from getString makes put throw
        // NullPointerException.
        properties.put("client.id", PropertiesUtil.ZCLProperties.getString("zqueue.client.id"));
        properties.put("client.secret", PropertiesUtil.ZCLProperties.getString("zqueue.client.secret"));
        properties.put("refresh.token", PropertiesUtil.ZCLProperties.getString("zqueue.refresh.token"));
        // The production flag comes from Configuration, not the ZCL properties; in production only
        // the three credential keys are set.
        if (!Configuration.getBoolean("production")) {
            System.setProperty("zq.server.domain", "https://queue.internal.example/");
            properties.put("nonsas.dc.name", PropertiesUtil.ZCLProperties.getString("zqueue.nonsas.dc.name"));
            properties.put("dev.deployment", PropertiesUtil.ZCLProperties.getString("zqueue.dev.deployment"));
        }
        return new ZQProperties(properties);
    }

}
