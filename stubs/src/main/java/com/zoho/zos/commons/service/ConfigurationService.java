/*
 * Stand-in for the object-store SDK's configuration service (the SDK reads it from
 * stratus.properties; here: system properties "stratus.service.name", default "zcl", and
 * "stratus.storage.root", unset meaning in memory).
 */
package com.zoho.zos.commons.service;

public class ConfigurationService {

    public String getServiceName() {
        return System.getProperty("stratus.service.name", "zcl");
    }

    public String getStorageRoot() {
        return System.getProperty("stratus.storage.root");
    }
}
