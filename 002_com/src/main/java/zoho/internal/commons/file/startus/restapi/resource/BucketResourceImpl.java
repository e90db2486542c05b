/*
 * Wraps an SDK bucket resource so that it can be used through the commons BucketResource
 * interface. getBucketName does not return the raw name: it passes the wrapped resource's name
 * through the shared BucketResolver instance and returns the result.
 */
package zoho.internal.commons.file.startus.restapi.resource;

import com.google.common.base.Preconditions;
import com.zoho.commons.file.stratus.restapi.resource.BucketResource;

import java.util.Objects;

import zoho.internal.commons.file.startus.BucketResolver;

public class BucketResourceImpl implements BucketResource {

    private final BucketResolver bucketResolver;
    private final com.zoho.zos.sdk.application.rest.resources.BucketResource encapsulatingBucketResource;


    public static BucketResource wrap(com.zoho.zos.sdk.application.rest.resources.BucketResource bucketResource){
        return new BucketResourceImpl(bucketResource);
    }

    /**
     * Private, so wrap is the only entry point. A null resource fails here with
     * IllegalArgumentException instead of later inside getBucketName.
     */
    private BucketResourceImpl(com.zoho.zos.sdk.application.rest.resources.BucketResource bucketResource ){
        Preconditions.checkArgument(Objects.nonNull(bucketResource),
                "BucketResource should not be null");
        this.encapsulatingBucketResource = bucketResource;
        this.bucketResolver = BucketResolver.getInstance();
    }

    @Override
    public String getBucketName() {
        return bucketResolver.getActualBucketName(encapsulatingBucketResource.getBucketName());
    }
}
