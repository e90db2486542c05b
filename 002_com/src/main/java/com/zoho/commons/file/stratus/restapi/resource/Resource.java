/*
 * Empty marker supertype extended by the bucket, container, element and object resources.
 */
package com.zoho.commons.file.stratus.restapi.resource;

public interface Resource {
}
