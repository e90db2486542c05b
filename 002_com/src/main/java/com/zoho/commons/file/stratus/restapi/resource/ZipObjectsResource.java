/*
 * Describes a zip request within one bucket as a list of prefixes plus explicit object versions;
 * it does not extend Resource.
 */
package com.zoho.commons.file.stratus.restapi.resource;

import com.zoho.zos.sdk.application.rest.resources.ObjectVersion;

import java.util.List;

public interface ZipObjectsResource {

  String getBucketName();
  List<String> getPrefix();
  List<ObjectVersion> getObjectVersionList();
}
