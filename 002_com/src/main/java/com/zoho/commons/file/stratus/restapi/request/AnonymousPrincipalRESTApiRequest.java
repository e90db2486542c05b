/*
 * Marker subtype of RESTAPIRequest for anonymous-principal requests; it adds no methods.
 */
package com.zoho.commons.file.stratus.restapi.request;

public interface AnonymousPrincipalRESTApiRequest extends RESTAPIRequest {

}
