/*
 * Marker subtype of RESTAPIRequest that adds no methods of its own.
 */
package com.zoho.commons.file.stratus.restapi.request;

public interface ZServicePrincipalRESTAPIRequest extends RESTAPIRequest {

}
