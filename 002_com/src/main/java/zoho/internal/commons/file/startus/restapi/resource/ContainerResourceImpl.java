/*
 * Wraps an SDK container resource behind the commons ContainerResource interface. The bucket name
 * is mapped through the shared BucketResolver before it is returned. The container name and
 * version come from the wrapped resource unchanged.
 */
package zoho.internal.commons.file.startus.restapi.resource;

import com.google.common.base.Preconditions;
import com.zoho.commons.file.stratus.restapi.resource.ContainerResource;

import java.util.Objects;

import zoho.internal.commons.file.startus.BucketResolver;

public class ContainerResourceImpl implements ContainerResource {

    private final BucketResolver bucketResolver;
    private final com.zoho.zos.sdk.application.rest.resources.ContainerResource encapsulatedContainerResource;


    public static ContainerResource wrap(com.zoho.zos.sdk.application.rest.resources.ContainerResource containerResource){
        return new ContainerResourceImpl(containerResource);
    }

    /**
     * A null resource throws IllegalArgumentException here, which lets every getter dereference
     * the wrapped resource without a check.
     */
    private ContainerResourceImpl(com.zoho.zos.sdk.application.rest.resources.ContainerResource containerResource) {
        Preconditions.checkArgument(Objects.nonNull(containerResource),
                "ContainerResource should not be null");
        this.encapsulatedContainerResource = containerResource;
        this.bucketResolver = BucketResolver.getInstance();
    }

    @Override
    public String getBucketName() {
        return bucketResolver.getActualBucketName(encapsulatedContainerResource.getBucketName());
    }

    @Override
    public String getContainerName() {
        return encapsulatedContainerResource.getContainerName();
    }
    /**
     * Reads the wrapped resource's container version; the interface names this getter just
     * getVersion.
     */
    @Override
    public String getVersion() {
        return encapsulatedContainerResource.getContainerVersion();
    }

}
