/*
 * Stand-in for the object-store SDK's REST principal kinds.
 */
package com.zoho.zos.sdk.application.rest.principal;

public enum PrincipalType {
    USER,
    ANONYMOUS,
    Z_SERVICE
}
