package com.zoho.commons.util;

import com.zoho.commons.ServiceInfoSupplier;
import com.zoho.commons.exception.ZCLException;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ServiceInfoHolder {

    /**
     * Set once. A second registration throws, and nothing here clears the field.
     */
    private static ServiceInfoSupplier _serviceInfoSupplierInstance;

    public static void registerSupplier(ServiceInfoSupplier serviceInfoSupplier) {
        if (_serviceInfoSupplierInstance != null) {
            throw new ZCLException("[ZCL] Service Info supplier already registered :: " + _serviceInfoSupplierInstance.getClass().getName());
        }
        // A null argument throws NullPointerException and leaves the field unset.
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
        // Null, empty or whitespace-only names throw rather than being returned; the same rule
        // applies to the bucket name id.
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
