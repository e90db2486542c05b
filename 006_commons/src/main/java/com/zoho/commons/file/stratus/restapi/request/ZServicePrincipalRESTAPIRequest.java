/*
 * Adds the calling service's name to the common REST request view.
 */
package com.zoho.commons.file.stratus.restapi.request;

public interface ZServicePrincipalRESTAPIRequest extends RESTAPIRequest
	{
		String getServiceName();
	}
