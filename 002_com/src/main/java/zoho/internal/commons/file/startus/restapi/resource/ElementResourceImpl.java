/*
 * Wraps an SDK element resource behind the commons ElementResource interface. The bucket name is
 * mapped through the shared BucketResolver. The container name, container version and element name
 * are passed through from the wrapped resource as they are.
 */
package zoho.internal.commons.file.startus.restapi.resource;

import com.google.common.base.Preconditions;
import com.zoho.commons.file.stratus.restapi.resource.ElementResource;

import java.util.Objects;

import zoho.internal.commons.file.startus.BucketResolver;

public class ElementResourceImpl implements ElementResource {

    private final com.zoho.zos.sdk.application.rest.resources.ElementResource encapsulatedElementResource;
    private final BucketResolver bucketResolver;

    public static ElementResource wrap(com.zoho.zos.sdk.application.rest.resources.ElementResource elementResource){
        return new ElementResourceImpl(elementResource);
    }

    /**
     * Public, so callers can construct one directly as well as through wrap. Either way, a null
     * resource throws IllegalArgumentException here.
     */
    public ElementResourceImpl(com.zoho.zos.sdk.application.rest.resources.ElementResource elementResource){
        Preconditions.checkArgument(Objects.nonNull(elementResource),
                "ElementResource should not be null");
        this.encapsulatedElementResource = elementResource;
        this.bucketResolver = BucketResolver.getInstance();
    }

    @Override
    public String getBucketName() {
        return bucketResolver.getActualBucketName(encapsulatedElementResource.getBucketName());
    }

    @Override
    public String getContainerName(){
        return encapsulatedElementResource.getContainerName();
    }

    /**
     * Returns the wrapped resource's container version, not a version taken from the element
     * itself.
     */
    @Override
    public String getVersion(){
        return encapsulatedElementResource.getContainerVersion();
    }

    @Override
    public String getElementName(){
        return encapsulatedElementResource.getElementName();
    }

}
