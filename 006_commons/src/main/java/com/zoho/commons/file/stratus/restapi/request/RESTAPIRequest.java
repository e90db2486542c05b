/*
 * Defines the common view of an incoming REST request and a factory that wraps a WebRequest in the
 * implementation that matches its principal type. User, anonymous and service principals each get
 * their own wrapper. Any other principal type is rejected.
 */
package com.zoho.commons.file.stratus.restapi.request;

import com.zoho.zos.sdk.application.rest.OperationType;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.PrincipalType;

import java.util.List;
import java.util.Map;

import zoho.internal.commons.file.startus.restapi.request.AnonymousPrincipalRESTApiRequestImpl;
import zoho.internal.commons.file.startus.restapi.request.UserPrincipalRESTAPIRequestImpl;
import zoho.internal.commons.file.startus.restapi.request.ZServicePrincipalRESTAPIRequestImpl;

public interface RESTAPIRequest
	{
		/**
		 * Checks USER, then ANONYMOUS, then Z_SERVICE. A null principal type fails with
		 * NullPointerException at the first equals call, before the final throw is reached.
		 */
		static RESTAPIRequest newInstance(WebRequest webRequest)
		{
			if (webRequest.getPrincipal().getType().equals(PrincipalType.USER))
			{
				return UserPrincipalRESTAPIRequestImpl.wrap(webRequest);
			}
			else if (webRequest.getPrincipal().getType().equals(PrincipalType.ANONYMOUS))
			{
				return AnonymousPrincipalRESTApiRequestImpl.wrap(webRequest);
			}
			else if (webRequest.getPrincipal().getType().equals(PrincipalType.Z_SERVICE))
			{
				return ZServicePrincipalRESTAPIRequestImpl.wrap(webRequest);
			}

			// This is reached only when the type is non-null but none of the three handled kinds.
			// The exception message carries the type.
			throw new UnsupportedOperationException("Unsupported Principal Type: " + webRequest.getPrincipal().getType());
		}

		Map<String, List<String>> getHeaders();

		String getExtraParam();

		String getRequestId();

		String getDataspaceName();

		boolean isOverwriteRequested();

		OperationType getOperationType();

		PrincipalType getPrincipalType();
	}
