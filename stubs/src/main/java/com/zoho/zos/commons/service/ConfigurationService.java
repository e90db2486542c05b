/*
 * Stand-in for the object-store SDK's configuration service (the SDK reads it from
 * stratus.properties; here: system property "stratus.service.name", default "zcl").
 */
package com.zoho.zos.commons.service;

public class ConfigurationService {

    public String getServiceName() {
        return System.getProperty("stratus.service.name", "zcl");
    }
}
