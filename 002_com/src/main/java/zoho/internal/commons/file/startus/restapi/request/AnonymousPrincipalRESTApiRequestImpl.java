/*
 * Adapts an SDK WebRequest to the anonymous-principal request interface, adding nothing beyond the
 * inherited getters that forward to the wrapped request.
 */
package zoho.internal.commons.file.startus.restapi.request;

import com.zoho.commons.file.stratus.restapi.request.AnonymousPrincipalRESTApiRequest;
import com.zoho.zos.sdk.application.rest.WebRequest;

public class AnonymousPrincipalRESTApiRequestImpl extends RESTApiRequestImpl implements AnonymousPrincipalRESTApiRequest {

    public static AnonymousPrincipalRESTApiRequest wrap(WebRequest webRequest){
        return new AnonymousPrincipalRESTApiRequestImpl(webRequest);
    }

    /**
     * Private, so wrap is the only way to build one; the base constructor rejects a null request.
     */
    private AnonymousPrincipalRESTApiRequestImpl(WebRequest encapsulatingWebRequest) {

        super(encapsulatingWebRequest);
    }

}
