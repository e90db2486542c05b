/*
 * Holds one ServiceInfoSupplier, which must be registered before either getter is called. Each
 * getter passes on the supplier's value and rejects a blank one with a ZCLException.
 */
package com.zoho.commons.util;

import com.zoho.commons.ServiceInfoSupplier;
import com.zoho.commons.exception.ZCLException;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ServiceInfoHolder {

    private static ServiceInfoSupplier _serviceInfoSupplierInstance;

    public static void registerSupplier(ServiceInfoSupplier serviceInfoSupplier) {
        if (_serviceInfoSupplierInstance != null) {
            // A second registration throws, even with the same instance, and the first supplier
            // stays.
            throw new ZCLException("[ZCL] Service Info supplier already registered :: " + _serviceInfoSupplierInstance.getClass().getName());
        }
        // A null supplier throws NullPointerException before assignment, so the field stays unset
        // and a later registration can still succeed.
        _serviceInfoSupplierInstance = Objects.requireNonNull(serviceInfoSupplier);
    }

    private static ServiceInfoSupplier getSupplierInstance() {
        if (_serviceInfoSupplierInstance == null) {
            throw new ZCLException("[ZCL] Service info supplier not registered");
        }
        return _serviceInfoSupplierInstance;
    }

    public static String getDataspaceName() {
        String dataspaceName = getSupplierInstance().getDataspaceName();
        // Blank covers null, empty and whitespace-only values; for example, " " throws.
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
}
