/*
 * Resource that names an object by bucket and key, with an optional version.
 */
package com.zoho.commons.file.stratus.restapi.resource;

import java.util.Optional;

public interface ObjectResource extends Resource {

  String getBucketName();

  String getObjectKey();

  Optional<String> getObjectVersion();

}
