/*
 * Resource that names a single bucket; head-bucket authorization checks receive it.
 */
package com.zoho.commons.file.stratus.restapi.resource;

public interface BucketResource extends Resource {
  String getBucketName();
}
