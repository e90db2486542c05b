/*
 * Wraps a WebRequest through the static wrap factory, since the constructor is private. The
 * wrapper answers principal questions by reading the wrapped request's principal on each call, so
 * nothing is cached.
 */
package zoho.internal.commons.file.startus.restapi.request;

import com.zoho.commons.file.stratus.restapi.request.SignedUrlPrincipalRESTAPIRequest;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.PrincipalType;
import com.zoho.zos.sdk.application.rest.principal.SignedUrlPrincipal;

public class SignedUrlPrincipalRESTAPIRequestImpl extends RESTApiRequestImpl implements SignedUrlPrincipalRESTAPIRequest {
	public static SignedUrlPrincipalRESTAPIRequest wrap(WebRequest webRequest) {
		return new SignedUrlPrincipalRESTAPIRequestImpl(webRequest);
	}
	
	private SignedUrlPrincipalRESTAPIRequestImpl(WebRequest encapsulatingWebRequest) {
		super(encapsulatingWebRequest);
	}
	
	@Override
	public String getSignedPrincipalName() {
		// The cast succeeds only when the principal is a SignedUrlPrincipal; any other principal
		// type throws ClassCastException. getSignedPrincipalType reads the type without a cast.
		return ((SignedUrlPrincipal) encapsulatingWebRequest.getPrincipal()).getName();
	}
	
	@Override
	public PrincipalType getSignedPrincipalType() {
		return encapsulatingWebRequest.getPrincipal().getType();
	}
}
