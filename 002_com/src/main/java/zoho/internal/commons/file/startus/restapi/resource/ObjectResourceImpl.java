/*
 * Wraps an SDK object resource behind the commons ObjectResource interface. The bucket name goes
 * through the shared BucketResolver, while the object key and the optional version come straight
 * from the wrapped resource.
 */
package zoho.internal.commons.file.startus.restapi.resource;

import com.google.common.base.Preconditions;
import com.zoho.commons.file.stratus.restapi.resource.ObjectResource;

import java.util.Objects;
import java.util.Optional;

import zoho.internal.commons.file.startus.BucketResolver;

public class ObjectResourceImpl implements ObjectResource {

    private final com.zoho.zos.sdk.application.rest.resources.ObjectResource encapsulatingObjectResource;
    private final BucketResolver bucketResolver;

    public static ObjectResource wrap(com.zoho.zos.sdk.application.rest.resources.ObjectResource objectResource){
        return new ObjectResourceImpl(objectResource);
    }

    /**
     * Private, so wrap is the only entry point; a null resource throws IllegalArgumentException
     * here rather than on the first getter call.
     */
    private ObjectResourceImpl(com.zoho.zos.sdk.application.rest.resources.ObjectResource objectResource){
        Preconditions.checkArgument(Objects.nonNull(objectResource),
                "Object Resource should not be null");
        this.encapsulatingObjectResource = objectResource;
        this.bucketResolver = BucketResolver.getInstance();
    }

    @Override
    public String getBucketName() {
        return bucketResolver.getActualBucketName(encapsulatingObjectResource.getBucketName());
    }

    @Override
    public String getObjectKey() {
        return encapsulatingObjectResource.getObjectKey();
    }

    /**
     * The Optional is returned exactly as the wrapped resource gives it, so callers must handle an
     * empty one themselves.
     */
    @Override
    public Optional<String> getObjectVersion() {
        return encapsulatingObjectResource.getObjectVersion();
    }

}
