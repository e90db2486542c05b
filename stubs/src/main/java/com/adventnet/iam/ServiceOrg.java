/*
 * Stand-in for the host's IAM (sign-in service) client: a service organisation.
 */
package com.adventnet.iam;

public class ServiceOrg {

    private final String zsoid;

    public ServiceOrg(String zsoid) {
        this.zsoid = zsoid;
    }

    public String getZsoid() {
        return zsoid;
    }
}
