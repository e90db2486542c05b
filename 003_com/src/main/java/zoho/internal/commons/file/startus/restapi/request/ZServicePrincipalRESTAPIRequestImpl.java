/*
 * Wraps a WebRequest through the static wrap factory, since the constructor is private, and
 * reports the service name of the request's principal.
 */
package zoho.internal.commons.file.startus.restapi.request;

import com.zoho.commons.file.stratus.restapi.request.ZServicePrincipalRESTAPIRequest;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.ZServicePrincipal;

public class ZServicePrincipalRESTAPIRequestImpl extends RESTApiRequestImpl implements ZServicePrincipalRESTAPIRequest {
	public static ZServicePrincipalRESTAPIRequest wrap(WebRequest webRequest) {
		return new ZServicePrincipalRESTAPIRequestImpl(webRequest);
	}
	
	private ZServicePrincipalRESTAPIRequestImpl(WebRequest encapsulatingWebRequest) {
		super(encapsulatingWebRequest);
	}
	
	@Override
	public String getServiceName() {
		// The principal is read fresh on each call and must be a ZServicePrincipal, or the cast
		// throws ClassCastException.
		return ((ZServicePrincipal) encapsulatingWebRequest.getPrincipal()).getServiceName();
	}
}
