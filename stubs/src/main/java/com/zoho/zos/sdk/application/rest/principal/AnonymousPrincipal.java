/*
 * Stand-in for the object-store SDK's anonymous REST principal.
 */
package com.zoho.zos.sdk.application.rest.principal;

public class AnonymousPrincipal extends Principal {

    @Override
    public PrincipalType getType() {
        return PrincipalType.ANONYMOUS;
    }
}
