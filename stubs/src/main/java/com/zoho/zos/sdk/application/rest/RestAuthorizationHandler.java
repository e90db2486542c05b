/*
 * Stand-in for the object-store SDK's (V2) REST authorization hook that the application implements.
 */
package com.zoho.zos.sdk.application.rest;

public abstract class RestAuthorizationHandler {

    public abstract AuthorizationResult authorizeWebRequest(WebRequest webRequest);
}
