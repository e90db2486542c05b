/*
 * Wraps an SDK ZipObjectsResource behind the commons interface of the same name. The bucket name,
 * read through the wrapped resource's getBuketName, is mapped through the shared BucketResolver.
 * The prefix list and the object version list are returned as the wrapped resource supplies them.
 */
package zoho.internal.commons.file.startus.restapi.resource;

import com.google.common.base.Preconditions;
import com.zoho.commons.file.stratus.restapi.resource.ZipObjectsResource;
import com.zoho.zos.sdk.application.rest.resources.ObjectVersion;

import java.util.List;
import java.util.Objects;

import zoho.internal.commons.file.startus.BucketResolver;

public class ZipObjectsResourceImpl implements ZipObjectsResource {
    private final BucketResolver bucketResolver;
    private final com.zoho.zos.sdk.application.rest.resources.ZipObjectsResource encapuslatedZipObjectsResource;

    static public ZipObjectsResource wrap(
            com.zoho.zos.sdk.application.rest.resources.ZipObjectsResource zipObjectsResource){
        return new ZipObjectsResourceImpl(zipObjectsResource);
    }

    /**
     * Private, so wrap is the only way in; a null resource throws IllegalArgumentException here,
     * before any getter can dereference it.
     */
    private ZipObjectsResourceImpl(com.zoho.zos.sdk.application.rest.resources.ZipObjectsResource zipObjectsResource) {
        Preconditions.checkArgument(Objects.nonNull(zipObjectsResource),
                "Zip Object Resource should not be null");
        this.encapuslatedZipObjectsResource = zipObjectsResource;
        this.bucketResolver = BucketResolver.getInstance();
    }

    @Override
    public String getBucketName() {
        return bucketResolver.getActualBucketName(encapuslatedZipObjectsResource.getBuketName());
    }

    @Override
    public List<String> getPrefix() {
        // Both list getters ask the wrapped resource on every call, and this class keeps no copy
        // of its own.
        return encapuslatedZipObjectsResource.getPrefix();
    }

    @Override
    public List<ObjectVersion> getObjectVersionList() {
        return encapuslatedZipObjectsResource.getObjectVersionList();
    }

}
