/*
 * Stand-in for the object-store SDK's calling-service REST principal.
 */
package com.zoho.zos.sdk.application.rest.principal;

public class ZServicePrincipal extends Principal {

    private final String serviceName;

    public ZServicePrincipal(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public PrincipalType getType() {
        return PrincipalType.Z_SERVICE;
    }

    public String getServiceName() {
        return serviceName;
    }
}
