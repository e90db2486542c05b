/*
 * Adapts a stored container entity, together with the Bucket that owns it, to the Container
 * interface for listing, reading, writing, replacing, deleting and merging its elements. Reads
 * first use any elements already carried on the entity and call StratusClientAPI only when that
 * list is null or empty. Every remote element call sends a JSON request built from the container
 * name, the bucket name and, when one is held, the container version. Merging combines all
 * elements into one object key through the client and then reads that object back through the
 * bucket. The static helpers build the JSON requests used to create or fetch a container.
 */
package zoho.internal.commons.file.startus;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.zoho.commons.file.stratus.Bucket;
import com.zoho.commons.file.stratus.Container;
import com.zoho.commons.file.stratus.Element;
import com.zoho.commons.file.stratus.ObjectInfoWithContent;
import com.zoho.commons.io.IOUtils;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.CombineAllElementsParams;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

import zoho.internal.commons.file.startus.config.ContainerCreateConfigImpl;
import zoho.internal.commons.file.startus.config.ContainerFetchConfigImpl;

/**
 * <code>ContainerImpl</code>
 */
public class ContainerImpl implements Container {

    /**
     * Wrapped entity; every request below takes its container name, bucket name and version id
     * from it, and its preloaded element list serves reads without a remote call.
     */
    private final ZOSContainer encapsulatedContainer;
    /**
     * Needed only by mergeElements, to read back the object the elements were combined into.
     */
    private final Bucket bucket;

    /**
     * Create a new instance of <code>ContainerImpl</code>
     */
    static ContainerImpl newInstance(ZOSContainer zosContainer, Bucket bucket) {
        // Unlike ElementImpl.wrap, no null check is made here, so a null entity fails only on
        // first use.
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
    public List<Element> getElements() throws ZOSException {
        // Elements already on the entity are served locally. A null or empty list falls through to
        // a remote listing, so a container that really has no elements is queried again on every
        // call.
        if(encapsulatedContainer.getElements() != null && !encapsulatedContainer.getElements().isEmpty())
            return encapsulatedContainer.getElements().stream().map(ElementImpl::wrap)
                    .collect(Collectors.toList());

        // The container name and bucket name identify the container in every element request in
        // this class.
        JSONObject getElementsJson = new JSONObject().put("containerName", encapsulatedContainer.getContainerName())
                .put("bucketName", encapsulatedContainer.getBucketName());

        // The version key is sent only when the entity holds a version id; otherwise the request
        // carries no version at all.
        if (encapsulatedContainer.getVersionId() != null)
            getElementsJson.put("containerVersion", encapsulatedContainer.getVersionId());

        List<ZOSElement> zosElements = StratusClientAPI.listElements(getElementsJson);

        return zosElements.stream().map(ElementImpl::wrap).collect(Collectors.toList());
    }

    @Override
    public Element getElement(String elementName) throws ZOSException {

        checkArgument(isNotBlank(elementName));
        // Local lookup returns the first element whose name matches exactly, and null when none
        // matches, without falling back to the server.
        if (encapsulatedContainer.getElements() != null && !encapsulatedContainer.getElements().isEmpty())
            return encapsulatedContainer.getElements().stream()
                    .filter(element -> element.getElementName().equals(elementName)).findFirst()
                    .map(ElementImpl::wrap).orElse(null);

        JSONObject getElementJson = new JSONObject()
                .put("elementName", elementName)
                .put("containerName", encapsulatedContainer.getContainerName())
                .put("bucketName", encapsulatedContainer.getBucketName());

        if (encapsulatedContainer.getVersionId() != null)
            getElementJson.put("containerVersion", encapsulatedContainer.getVersionId());

        // ELEMENT_NOT_FOUND is turned into null so a remote miss reports absence the same way a
        // local miss does; every other error code is rethrown unchanged.
        try {
            return ElementImpl.wrap(StratusClientAPI.getElement(getElementJson));
        } catch (ZOSException e) {
            if (ZOSException.ErrorCode.ELEMENT_NOT_FOUND.equals(e.getErrorCode()))
                return null;
            throw e;
        }

    }

    @Override
    public OutputStream putElement(String elementName) throws ZOSException {

        // A null, empty or whitespace-only name is rejected with IllegalArgumentException before
        // any request is built.
        checkArgument(isNotBlank(elementName));

        JSONObject putElementJson = new JSONObject()
                .put("elementName", elementName)
                .put("containerName", encapsulatedContainer.getContainerName())
                .put("bucketName", encapsulatedContainer.getBucketName());

        if (encapsulatedContainer.getVersionId() != null)
            putElementJson.put("containerVersion", encapsulatedContainer.getVersionId());

        // The element is created first, and the data of the returned element, wrapped by IOUtils,
        // is handed back as the stream the caller writes into.
        return IOUtils.wrap(StratusClientAPI.createElement(putElementJson).getElementData());
    }

    @Override
    public OutputStream replaceElement(String elementName) throws ZOSException {
        checkArgument(isNotBlank(elementName));

        JSONObject replaceElementJson = new JSONObject()
                .put("elementName", elementName)
                .put("containerName", encapsulatedContainer.getContainerName())
                .put("bucketName", encapsulatedContainer.getBucketName());

        if (encapsulatedContainer.getVersionId() != null)
            replaceElementJson.put("containerVersion", encapsulatedContainer.getVersionId());

        // Same request shape as putElement, but through replaceElement, and again the returned
        // element's data is wrapped as the caller's output stream.
        return IOUtils.wrap(StratusClientAPI.replaceElement(replaceElementJson).getElementData());
    }

    @Override
    public void deleteElement(String elementName) throws ZOSException {

        checkArgument(isNotBlank(elementName));

        JSONObject deleteElementJson = new JSONObject()
                .put("elementName", elementName)
                .put("containerName", encapsulatedContainer.getContainerName())
                .put("bucketName", encapsulatedContainer.getBucketName());

        if (encapsulatedContainer.getVersionId() != null)
            deleteElementJson.put("containerVersion", encapsulatedContainer.getVersionId());

        // Nothing is returned; a failure surfaces only as the ZOSException thrown by
        // removeElement.
        StratusClientAPI.removeElement(deleteElementJson);
    }

    @Override
    public ObjectInfoWithContent mergeElements(String intoObjectKey) throws ZOSException {

        checkArgument(isNotBlank(intoObjectKey));

        // The decryption id provider ignores the element it is given and converts the container's
        // dataspace id with Long.valueOf for every element. The version id is passed even when
        // null, unlike the JSON requests above.
        StratusClientAPI.combineAllElements(CombineAllElementsParams.builder()
                .withContainerName(encapsulatedContainer.getContainerName())
                .withBucketName(encapsulatedContainer.getBucketName())
                .withObjectKey(intoObjectKey)
                .withDecryptionIdProvider(zosElement -> Long.valueOf(encapsulatedContainer.getDataspaceId()))
                .withContainerVersion(encapsulatedContainer.getVersionId()).build());

        // The merged object is fetched back by its key, so the caller receives what the bucket
        // reports after the combine rather than anything built locally.
        return bucket.getObjectInfoWithContent(intoObjectKey);
    }

    @Override
    public ObjectInfoWithContent mergeElements(String intoObjectKey, boolean overwriteObject) throws ZOSException {
        checkArgument(isNotBlank(intoObjectKey));

        // Same combine as the one-argument overload plus setOverwrite; the other overload never
        // sets the flag, so it gets whatever the builder defaults to.
        StratusClientAPI.combineAllElements(CombineAllElementsParams.builder()
                .withContainerName(encapsulatedContainer.getContainerName())
                .withBucketName(encapsulatedContainer.getBucketName())
                .withObjectKey(intoObjectKey)
                .setOverwrite(overwriteObject)
                .withDecryptionIdProvider(zosElement -> Long.valueOf(encapsulatedContainer.getDataspaceId()))
                .withContainerVersion(encapsulatedContainer.getVersionId()).build());

        return bucket.getObjectInfoWithContent(intoObjectKey);
    }

    /**
     * With a null config the request holds only the two names. A TTL of -1 means unset and is left
     * out, so getTTL() of 3600 adds "ttl": 3600 while -1 adds nothing.
     */
    static JSONObject getCreateContainerJson(String containerName, String bucketName, ContainerCreateConfigImpl containerCreateConfig){
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("containerName",containerName);
        jsonObject.put("bucketName",bucketName);

        if(containerCreateConfig!=null) {
            if (containerCreateConfig.getVersion() != null)
                jsonObject.put("containerVersion", containerCreateConfig.getVersion());

            if (containerCreateConfig.getTTL() != -1)
                jsonObject.put("ttl", containerCreateConfig.getTTL());
        }

        return jsonObject;
    }

    /**
     * Includes containerVersion only when a version is set, and includeElements or retrieveMeta
     * only when the matching flag is true; false flags are left out of the request rather than
     * sent as false.
     */
    static JSONObject getFetchContainerJson(String containerName, String bucketName, ContainerFetchConfigImpl containerFetchConfig){
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("containerName",containerName);
        jsonObject.put("bucketName",bucketName);

        if(containerFetchConfig!=null) {
            if (containerFetchConfig.getVersion() != null)
                jsonObject.put("containerVersion", containerFetchConfig.getVersion());

            if (containerFetchConfig.isFetchElements())
                jsonObject.put("includeElements", true);

            if (containerFetchConfig.isRetrieveMeta())
                jsonObject.put("retrieveMeta", true);
        }

        return jsonObject;
    }
}
