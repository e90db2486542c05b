/*
 * Resource that identifies a container by bucket, container name and version.
 */
package com.zoho.commons.file.stratus.restapi.resource;

public interface ContainerResource extends Resource {

  String getBucketName();

  String getContainerName();

  String getVersion();
}
