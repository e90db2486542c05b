/*
 * Stand-in for the object-store SDK's REST authorization outcome.
 */
package com.zoho.zos.sdk.application.rest;

public enum ResultType {
    ALLOW,
    DENY
}
