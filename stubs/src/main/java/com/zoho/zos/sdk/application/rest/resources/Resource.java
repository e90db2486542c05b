/*
 * Stand-in for the object-store SDK's REST resource (what a request acts on); bucket names carry
 * the service prefix.
 */
package com.zoho.zos.sdk.application.rest.resources;

public abstract class Resource {
}
