/*
 * Stand-in for the object-store SDK's REST principal (who makes the request).
 */
package com.zoho.zos.sdk.application.rest.principal;

public abstract class Principal {

    public abstract PrincipalType getType();
}
