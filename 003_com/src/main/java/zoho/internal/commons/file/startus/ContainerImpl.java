/*
 * Wraps a ZOSContainer together with the Bucket it belongs to, and carries out element operations
 * as static StratusClientAPI calls. Each element request is a JSON object naming the container and
 * bucket; the container version is added only when one is set. Elements that come back are wrapped
 * in ElementImpl. The merge overloads combine every element into an object, then read that object
 * back through the Bucket. Two static helpers build the create and fetch request JSON used
 * elsewhere in the package.
 */
package zoho.internal.commons.file.startus;

import com.google.common.base.Preconditions;
import com.zoho.commons.file.stratus.Bucket;
import com.zoho.commons.file.stratus.Container;
import com.zoho.commons.file.stratus.ElementInfo;
import com.zoho.commons.file.stratus.ElementInfoWithContent;
import com.zoho.commons.file.stratus.ObjectInfoWithContent;
import com.zoho.commons.io.IOUtils;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.CombineAllElementsParams;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

import zoho.internal.commons.file.startus.config.ContainerCreateConfigImpl;
import zoho.internal.commons.file.startus.config.ContainerFetchConfigImpl;

public class ContainerImpl implements Container {

    private final ZOSContainer encapsulatedContainer;
    private final Bucket bucket;

    /**
     * Package-private factory, so only classes in this package can make wrappers. The constructor
     * does no null checks.
     */
    static ContainerImpl newInstance(ZOSContainer zosContainer, Bucket bucket) {
        return new ContainerImpl(zosContainer, bucket);
    }

    private ContainerImpl(ZOSContainer zosContainer, Bucket bucket) {
        this.encapsulatedContainer = zosContainer;
        this.bucket = bucket;
    }

    @Override
    public String getContainerName() {
        return encapsulatedContainer.getContainerName();
    }

    @Override
    public String getVersion() {
        return encapsulatedContainer.getVersionId();
    }

    @Override
    public JSONObject getMetaData() {
        return encapsulatedContainer.getUserMetadata();
    }

    @Override
    public List<ElementInfo> getElements() throws ZOSException {
        // containerVersion is omitted rather than sent as null, so an unversioned container sends
        // only the two names.
        var getElementsJson = new JSONObject().put("containerName", encapsulatedContainer.getContainerName()).put("bucketName", encapsulatedContainer.getBucketName());
        if (encapsulatedContainer.getVersionId() != null) {
            getElementsJson.put("containerVersion", encapsulatedContainer.getVersionId());
        }
        var zosElements = StratusClientAPI.listElements(getElementsJson);
        // Each element is wrapped into a new list. A null entry would make ElementImpl throw
        // IllegalArgumentException.
        return zosElements.stream().map(ElementImpl::wrap).collect(Collectors.toList());
    }

    @Override
    public ElementInfoWithContent getElement(String elementName) throws ZOSException {
        // A null or blank name throws IllegalArgumentException before any lookup, local or remote.
        Preconditions.checkArgument(elementName != null && !elementName.isBlank());
        // When the container already holds its elements, the answer comes from them with no remote
        // call. In that case a name that is not present returns null, as the remote path does.
        if (encapsulatedContainer.getElements() != null && !encapsulatedContainer.getElements().isEmpty()) {
            // Matching is exact and case-sensitive. If names repeat, the first match in list order
            // wins.
            return encapsulatedContainer.getElements().stream().filter(
                            element -> element.getElementName().equals(elementName))
                    .findFirst().map(ElementImpl::wrap).orElse(null);
        }
        var getElementJson = new JSONObject().put("elementName", elementName)
                .put("containerName", encapsulatedContainer.getContainerName())
                .put("bucketName", encapsulatedContainer.getBucketName());
        if (encapsulatedContainer.getVersionId() != null) {
            getElementJson.put("containerVersion", encapsulatedContainer.getVersionId());
        }
        try {
            // Remote path, taken when the container holds no elements or an empty list.
            return ElementImpl.wrap(StratusClientAPI.getElement(getElementJson));
        } catch (ZOSException e) {
            // Only the not-found code becomes null, so callers can test for absence. Every other
            // error is rethrown unchanged.
            if (ZOSException.ErrorCode.ELEMENT_NOT_FOUND.equals(e.getErrorCode())) {
                return null;
            }
            throw e;
        }
    }

    @Override
    public OutputStream putElement(String elementName) throws ZOSException {
        Preconditions.checkArgument(elementName != null && !elementName.isBlank());
        var putElementJson = new JSONObject().put("elementName", elementName)
                .put("containerName", encapsulatedContainer.getContainerName())
                .put("bucketName", encapsulatedContainer.getBucketName());
        if (encapsulatedContainer.getVersionId() != null) {
            putElementJson.put("containerVersion", encapsulatedContainer.getVersionId());
        }
        // The client type comes from ServiceInfoHolder on each call. The element read paths do not
        // send it.
        putElementJson.put("enterpriseClientType", ServiceInfoHolder.getDFSClientType().getValue());
        // The caller writes content into the returned stream, which is the created element's data
        // stream wrapped by IOUtils.
        return IOUtils.wrap(StratusClientAPI.createElement(putElementJson).getElementData());
    }

    @Override
    public OutputStream replaceElement(String elementName) throws ZOSException {
        Preconditions.checkArgument(elementName != null && !elementName.isBlank());
        var replaceElementJson = new JSONObject().put("elementName", elementName)
                .put("containerName", encapsulatedContainer.getContainerName())
                .put("bucketName", encapsulatedContainer.getBucketName());
        if (encapsulatedContainer.getVersionId() != null) {
            replaceElementJson.put("containerVersion", encapsulatedContainer.getVersionId());
        }
        replaceElementJson.put("enterpriseClientType", ServiceInfoHolder.getDFSClientType().getValue());
        // Builds the same request as putElement but calls replaceElement, and returns that
        // element's data stream for writing.
        return IOUtils.wrap(StratusClientAPI.replaceElement(replaceElementJson).getElementData());
    }

    @Override
    public void deleteElement(String elementName) throws ZOSException {
        Preconditions.checkArgument(elementName != null && !elementName.isBlank());
        var deleteElementJson = new JSONObject().put("elementName", elementName)
                .put("containerName", encapsulatedContainer.getContainerName())
                .put("bucketName", encapsulatedContainer.getBucketName());
        if (encapsulatedContainer.getVersionId() != null) {
            deleteElementJson.put("containerVersion", encapsulatedContainer.getVersionId());
        }
        // Unlike getElement, a not-found error is not turned into a quiet result here. Any
        // ZOSException reaches the caller.
        StratusClientAPI.removeElement(deleteElementJson);
    }

    @Override
    public ObjectInfoWithContent mergeElements(String intoObjectKey) throws ZOSException {
        Preconditions.checkArgument(intoObjectKey != null && !intoObjectKey.isBlank());
        // Here the version goes to the builder as is, null included, whereas the JSON requests
        // leave it out when null.
        StratusClientAPI.combineAllElements(CombineAllElementsParams.builder()
                .withContainerName(encapsulatedContainer.getContainerName())
                .withBucketName(encapsulatedContainer.getBucketName())
                .withObjectKey(intoObjectKey)
                .withDecryptionIdProvider(zosElement -> Long.valueOf(encapsulatedContainer.getDataspaceId()))
                .withContainerVersion(encapsulatedContainer.getVersionId())
                .withEnterpriseClientType(ServiceInfoHolder.getDFSClientType().getValue())
                .build());
        // A second remote call: the merged object is fetched through the Bucket, so the result
        // reflects what was stored.
        return bucket.getObjectInfoWithContent(intoObjectKey);
    }

    @Override
    public ObjectInfoWithContent mergeElements(String intoObjectKey, boolean overwriteObject) throws ZOSException {
        Preconditions.checkArgument(intoObjectKey != null && !intoObjectKey.isBlank());
        StratusClientAPI.combineAllElements(CombineAllElementsParams.builder()
                .withContainerName(encapsulatedContainer.getContainerName())
                .withBucketName(encapsulatedContainer.getBucketName())
                .withObjectKey(intoObjectKey)
                .setOverwrite(overwriteObject)
                .withDecryptionIdProvider(zosElement -> Long.valueOf(encapsulatedContainer.getDataspaceId()))
                .withContainerVersion(encapsulatedContainer.getVersionId())
                .withEnterpriseClientType(ServiceInfoHolder.getDFSClientType().getValue())
                .build());
        return bucket.getObjectInfoWithContent(intoObjectKey);
    }

    @Override
    public ObjectInfoWithContent mergeElements(String intoObjectKey, boolean overwriteObject, long ttl) throws ZOSException {
        Preconditions.checkArgument(intoObjectKey != null && !intoObjectKey.isBlank());
        // ttl must be strictly greater than 300: 300 is rejected and 301 passes. The value is
        // passed unchanged as the object expiration.
        Preconditions.checkArgument(ttl > 300);
        StratusClientAPI.combineAllElements(CombineAllElementsParams.builder()
                .withContainerName(encapsulatedContainer.getContainerName())
                .withBucketName(encapsulatedContainer.getBucketName())
                .withObjectKey(intoObjectKey)
                .setOverwrite(overwriteObject)
                .withDecryptionIdProvider(zosElement -> Long.valueOf(encapsulatedContainer.getDataspaceId()))
                .withContainerVersion(encapsulatedContainer.getVersionId())
                .withEnterpriseClientType(ServiceInfoHolder.getDFSClientType().getValue())
                .setObjectExpiration(ttl)
                .build());
        return bucket.getObjectInfoWithContent(intoObjectKey);
    }


    /**
     * With a null config, only the two names are sent.
     */
    static JSONObject getCreateContainerJson(String containerName, String bucketName, ContainerCreateConfigImpl containerCreateConfig) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("containerName", containerName);
        jsonObject.put("bucketName", bucketName);
        if (containerCreateConfig != null) {
            if (containerCreateConfig.getVersion() != null) {
                jsonObject.put("containerVersion", containerCreateConfig.getVersion());
            }
            // -1 marks an unset TTL and is left out. Any other value, 0 included, is sent. For
            // example, TTL 600 adds "ttl":600.
            if (containerCreateConfig.getTTL() != -1) {
                jsonObject.put("ttl", containerCreateConfig.getTTL());
            }
        }
        return jsonObject;
    }

    /**
     * Same shape as the create request, but for fetching.
     */
    static JSONObject getFetchContainerJson(String containerName, String bucketName, ContainerFetchConfigImpl containerFetchConfig) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("containerName", containerName);
        jsonObject.put("bucketName", bucketName);
        if (containerFetchConfig != null) {
            if (containerFetchConfig.getVersion() != null) {
                jsonObject.put("containerVersion", containerFetchConfig.getVersion());
            }
            // retrieveMeta is added only when true; false is left out rather than sent.
            if (containerFetchConfig.isRetrieveMeta()) {
                jsonObject.put("retrieveMeta", true);
            }
        }
        return jsonObject;
    }
}
