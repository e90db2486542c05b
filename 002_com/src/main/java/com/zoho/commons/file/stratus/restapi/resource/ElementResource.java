/*
 * Resource that locates an element by bucket, container, version and element name.
 */
package com.zoho.commons.file.stratus.restapi.resource;

public interface ElementResource extends Resource {

  String getBucketName();

  String getContainerName();

  String getVersion();

  String getElementName();
}
