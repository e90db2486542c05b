/*
 * Base adapter that presents an SDK WebRequest as a RESTAPIRequest by forwarding each getter to
 * the wrapped request. Subclasses hand the request to the constructor, which refuses null, and
 * reach anything else through the protected field. Nothing is cached here, so every call reads the
 * wrapped request as it stands at that moment.
 */
package zoho.internal.commons.file.startus.restapi.request;

import com.google.common.base.Preconditions;
import com.zoho.commons.file.stratus.restapi.request.RESTAPIRequest;
import com.zoho.zos.sdk.application.rest.OperationType;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.PrincipalType;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class RESTApiRequestImpl implements RESTAPIRequest {

    protected final WebRequest encapsulatingWebRequest;

    protected RESTApiRequestImpl(WebRequest encapsulatingWebRequest) {
        // Guava's checkArgument throws IllegalArgumentException with this message when the request
        // is null, so no getter later meets a null field.
        Preconditions.checkArgument(Objects.nonNull(encapsulatingWebRequest),
                "Stratus Web Request should not be null");
        this.encapsulatingWebRequest = encapsulatingWebRequest;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return encapsulatingWebRequest.getHeaders();
    }

    @Override
    public String getExtraParam() {
        return encapsulatingWebRequest.getExtraParam();
    }

    @Override
    public String getRequestId() {
        return encapsulatingWebRequest.getRequestId();
    }

    @Override
    public String getDataspaceName() {
        return encapsulatingWebRequest.getDataspace();
    }

    @Override
    public boolean isOverwriteRequested() {
        return encapsulatingWebRequest.isOverwriteRequested();
    }

    @Override
    public OperationType getOperationType() {
        return encapsulatingWebRequest.getOperationType();
    }

    @Override
    public PrincipalType getPrincipalType() {
        // Requires getPrincipal to return a non-null principal; otherwise getType throws
        // NullPointerException.
        return encapsulatingWebRequest.getPrincipal().getType();
    }
}
