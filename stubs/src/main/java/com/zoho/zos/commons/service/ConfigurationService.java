/*
 * Stand-in for the object-store SDK's configuration service (the SDK reads it from
 * stratus.properties; here: setting "stratus.service.name" through the host Configuration).
 */
package com.zoho.zos.commons.service;

import com.zoho.conf.Configuration;

public class ConfigurationService {

    public String getServiceName() {
        return Configuration.getString("stratus.service.name");
    }
}
