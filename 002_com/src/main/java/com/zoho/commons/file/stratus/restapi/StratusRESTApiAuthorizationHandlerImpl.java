/*
 * Authorizes incoming REST web requests against a dataspace. It reads the request's dataspace
 * name, converts the request through RESTAPIRequest.newInstance, and runs the dispatcher's
 * authorization inside MangoBean.newBiter(dataspace).bite(...). User and anonymous principals each
 * go to the matching dispatcher overload, and any other principal type gets a DENY result. A blank
 * dataspace, and any exception raised while authorizing, surface as ZCLException.
 */
package com.zoho.commons.file.stratus.restapi;

import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.file.stratus.restapi.request.AnonymousPrincipalRESTApiRequest;
import com.zoho.commons.file.stratus.restapi.request.RESTAPIRequest;
import com.zoho.commons.file.stratus.restapi.request.UserPrincipalRESTAPIRequest;
import com.zoho.zos.sdk.application.rest.AuthorizationResult;
import com.zoho.zos.sdk.application.rest.RestAuthorizationHandler;
import com.zoho.zos.sdk.application.rest.ResultType;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.PrincipalType;

import org.apache.commons.lang3.StringUtils;

public class StratusRESTApiAuthorizationHandlerImpl extends RestAuthorizationHandler {
	@Override
	public AuthorizationResult authorizeWebRequest(WebRequest webRequest) {
		String dataSpaceName = webRequest.getDataspace();
		
		// Blank covers null, empty and whitespace-only names, so " " falls through to the else
		// branch and throws.
		if(StringUtils.isNotBlank(dataSpaceName)) {
			try {
				if(webRequest.getPrincipal().getType().equals(PrincipalType.USER)) {
					// The cast fixes which dispatcher overload is chosen at compile time, so the
					// request object must really be a UserPrincipalRESTAPIRequest.
					return MangoBean.newBiter(dataSpaceName).bite(() -> StratusRESTApiRequestDispatcher.getInstance().authorizeRESTApiRequest((UserPrincipalRESTAPIRequest) RESTAPIRequest.newInstance(webRequest), webRequest.getResource()));
				}
				if (webRequest.getPrincipal().getType().equals(PrincipalType.ANONYMOUS)) {
					return  MangoBean.newBiter(dataSpaceName).bite(() -> StratusRESTApiRequestDispatcher.getInstance().authorizeRESTApiRequest((AnonymousPrincipalRESTApiRequest) RESTAPIRequest.newInstance(webRequest), webRequest.getResource()));
				}
				return AuthorizationResult.builder().withResultType(ResultType.DENY).withErrorMessage("Unsupported Principal").build();
			}
			catch (Exception e) {
				// Every exception from the try block is rewrapped, so callers only ever see
				// ZCLException from this method.
				throw new ZCLException(e);
			}
		}
		else {
			throw new ZCLException("Invalid dataspace :: "+dataSpaceName);
		}
	}
}
