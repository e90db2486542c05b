/*
 * Adapts one wrapped ZOSBucket to the Bucket interface by turning each call into a
 * StratusClientAPI request. Most object calls build a JSON request with ObjectImpl.getAsJson, then
 * stamp it with this bucket's name and optional flags through the private add* helpers, which each
 * return the same JSONObject so they can be nested. Results come back wrapped by ObjectImpl or
 * ContainerImpl, and a missing key on a read becomes null. The URL methods join configured host
 * prefixes with the bucket name and key. The static wrap and getAsJson methods handle wrapping an
 * existing bucket and building a bucket-creation payload.
 */
package zoho.internal.commons.file.startus;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.zoho.commons.file.stratus.Bucket;
import com.zoho.commons.file.stratus.Container;
import com.zoho.commons.file.stratus.ObjectInfo;
import com.zoho.commons.file.stratus.ObjectInfoWithContent;
import com.zoho.commons.file.stratus.config.ContainerCreateConfig;
import com.zoho.commons.file.stratus.config.ContainerFetchConfig;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.commons.file.stratus.config.ObjectFetchConfig;
import com.zoho.commons.file.stratus.config.ObjectUpdateConfig;
import com.zoho.commons.io.IOUtils;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.conf.Configuration;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;
import com.zoho.zos.sdk.application.pojo.cors.CorsRule;
import com.zoho.zos.sdk.application.request.CreateBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteBucketCorsParams;
import com.zoho.zos.sdk.application.request.GetBucketCorsParams;
import com.zoho.zos.sdk.application.request.UpdateBucketCorsParams;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import zoho.internal.commons.file.startus.config.ContainerCreateConfigImpl;
import zoho.internal.commons.file.startus.config.ContainerFetchConfigImpl;

public class BucketImpl implements Bucket {

    /**
     * The three prefixes are read from Configuration once, when the class is initialised, so every
     * instance shares them for the life of the class.
     */
    private static final String OLD_REST_API_URL_PREFIX =
            "https://" + Configuration.getString("stratus.internal.domain") + "/storage/";
    private static final String VHS_REST_API_URL_PREFIX_TEMPLATE =
            "https://%s." + Configuration.getString("vhs.stratus.external.domain") + "/";
    private static final String STRATUS_RESOURCE_REST_API_URL_PREFIX =
            "https://" + Configuration.getString("resources.stratus.internal.domain") + "/";

    /**
     * The only state, fixed at construction and never null, since the constructor rejects null.
     */
    private final ZOSBucket encapsulatingZOSBucket;

    /**
     * Private, so callers obtain instances through wrap, which returns null instead of throwing
     * for a null bucket.
     */
    private BucketImpl(ZOSBucket encapsulatingZOSBucket) {
        this.encapsulatingZOSBucket = Objects.requireNonNull(encapsulatingZOSBucket);
    }

    @Override
    public Boolean isVersioned() {
        return encapsulatingZOSBucket.isVersioned();
    }

    @Override
    public Boolean isEncrypted() {
        return encapsulatingZOSBucket.isDefaultEncryptionEnabled();
    }

    @Override
    public OutputStream createObject(final String objectKey, final ObjectCreateConfig objectCreateConfig)
            throws ZOSException {
        // Unlike the other object calls, the bucket goes to the API as the ZOSBucket itself rather
        // than as a bucketName field in the JSON; the response's object data is handed back
        // through IOUtils.wrap.
        return IOUtils.wrap(
                StratusClientAPI.createObject(encapsulatingZOSBucket, ObjectImpl.getAsJson(objectKey, objectCreateConfig))
                        .getObjectData());
    }

    @Override
    public ObjectInfo getObjectInfo(String objectKey) throws ZOSException {
        return getObjectInfo(objectKey, (String) null, false);
    }

    @Override
    public ObjectInfo getObjectInfo(String objectKey, boolean fetchAdditionalMetaData) throws ZOSException {
        return getObjectInfo(objectKey, null, fetchAdditionalMetaData);
    }

    @Override
    public ObjectInfo getObjectInfo(String objectKey, String versionId) throws ZOSException {
        return getObjectInfo(objectKey, versionId, false);
    }

    @Override
    public ObjectInfo getObjectInfo(String objectKey, String versionId, boolean fetchAdditionalMetaData)
            throws ZOSException {
        // The request is built from the inside out: key and version JSON first, then bucketName,
        // then retrieveMeta only when the flag is true.
        JSONObject jsonObject = addAdditionalMetaDataFetchParam(
                addBucketName(
                        ObjectImpl.getAsJson(objectKey, ObjectFetchConfig.newInstance().setVersion(versionId))),
                fetchAdditionalMetaData);
        try {
            return ObjectImpl.wrap(StratusClientAPI.headObject(jsonObject));
        } catch (ZOSException zosException) {
            // A missing key is reported as null so callers can test for absence without catching;
            // every other error code is rethrown unchanged.
            if (zosException.getErrorCode() == ZOSException.ErrorCode.KEY_NOT_FOUND) {
                return null;
            }
            throw zosException;
        }
    }

    @Override
    public boolean doesObjectExists(String objectKey) throws ZOSException {
        // A blank key fails with IllegalArgumentException before any remote call, and a null
        // version id is passed through.
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey));
        return StratusClientAPI.doesObjectExist(encapsulatingZOSBucket.getName(), objectKey, null);
    }

    @Override
    public boolean doesObjectExists(String objectKey, String versionId) throws ZOSException {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey));

        return StratusClientAPI.doesObjectExist(encapsulatingZOSBucket.getName(), objectKey, versionId);
    }

    @Override
    public void copyObject(final String sourceObjectKey, final Bucket destinationBucket) throws ZOSException {
        copyObject(sourceObjectKey, destinationBucket, null);
    }

    @Override
    public void copyObject(final String sourceObjectKey, final Bucket destinationBucket,
            final String destinationObjectKey)
            throws ZOSException {
        // Both checks run before the cast below, so a null destination fails as
        // IllegalArgumentException rather than as a NullPointerException.
        Preconditions.checkArgument(StringUtils.isNotBlank(sourceObjectKey));
        Preconditions.checkArgument(destinationBucket != null);

        JSONObject copyObjectJson = new JSONObject();

        // The destination is cast to BucketImpl, so a Bucket of any other implementation makes
        // this throw ClassCastException.
        copyObjectJson.put("sourceBucketName", getModifiedBucketName())
                .put("destBucketName", ((BucketImpl) destinationBucket).getModifiedBucketName())
                .put("key", sourceObjectKey);

        // With no destination key the request carries no copyTo field; with one, JSONObject.append
        // stores it as a one-element JSON array under copyTo.
        if (destinationObjectKey != null) {
            copyObjectJson.append("copyTo", destinationObjectKey);
        }

        StratusClientAPI.copyObject(copyObjectJson);
    }

    @Override
    public void duplicateObject(String sourceObjectKey, String newObjectKey) throws ZOSException {
        Preconditions.checkArgument(StringUtils.isNotBlank(sourceObjectKey));
        // A non-blank new key is enforced only for unversioned buckets; on a versioned bucket the
        // copy may proceed with a blank or null newObjectKey.
        if (!isVersioned()) {
            Preconditions.checkArgument(StringUtils.isNotBlank(newObjectKey));
        }

        // Source and destination are this same bucket, so the object is copied in place under the
        // new key.
        StratusClientAPI.copyObject(
                new JSONObject()
                        .put("sourceBucketName", getModifiedBucketName())
                        .put("destBucketName", getModifiedBucketName())
                        .put("key", sourceObjectKey)
                        .append("copyTo", newObjectKey)
        );
    }

    @Override
    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey) throws ZOSException {
        return getObjectInfoWithContent(objectKey, null, false);
    }

    @Override
    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, boolean fetchAdditionalMetaData)
            throws ZOSException {
        return getObjectInfoWithContent(objectKey, null, fetchAdditionalMetaData);
    }

    @Override
    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, String versionId) throws ZOSException {
        return getObjectInfoWithContent(objectKey, versionId, false);
    }

    @Override
    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, String versionId,
            boolean fetchAdditionalMetaData) throws ZOSException {
        // Same request as getObjectInfo, but sent through getObject so the result also carries the
        // object's content.
        JSONObject jsonObject = addAdditionalMetaDataFetchParam(
                addBucketName(
                        ObjectImpl.getAsJson(objectKey, ObjectFetchConfig.newInstance().setVersion(versionId))),
                fetchAdditionalMetaData);

        // As in getObjectInfo, only KEY_NOT_FOUND is turned into null.
        try {
            return ObjectImpl.wrap(StratusClientAPI.getObject(jsonObject));
        } catch (ZOSException zosException) {
            if (zosException.getErrorCode() == ZOSException.ErrorCode.KEY_NOT_FOUND) {
                return null;
            }
            throw zosException;
        }
    }

    @Override
    public List<ObjectInfo> getMultiObjectsInfo(String objectKeyPrefix) throws ZOSException {
        return getMultiObjectsInfo(objectKeyPrefix, false);
    }

    @Override
    public List<ObjectInfo> getMultiObjectsInfo(String objectKeyPrefix, boolean fetchAdditionalMetaData)
            throws ZOSException {
        // addPrefixParam rejects a blank prefix, so these listing calls cannot be used to list the
        // whole bucket.
        JSONObject jsonObject = addAdditionalMetaDataFetchParam(
                addPrefixParam(new JSONObject(), objectKeyPrefix),
                fetchAdditionalMetaData);

        List<ZOSObject> zosObjects = StratusClientAPI.listObjects(encapsulatingZOSBucket.getName(), jsonObject);
        // A null listing becomes an empty list; otherwise each ZOSObject is wrapped and the result
        // cannot be modified.
        return zosObjects != null ? Collections.unmodifiableList(
                zosObjects.stream().map(ObjectImpl::wrap).collect(Collectors.toList())) : Collections.emptyList();
    }

    @Override
    public void updateObjectTTL(String objectKey, long ttlInSeconds) throws ZOSException {
        updateObjectTTL(objectKey, null, ttlInSeconds);
    }

    @Override
    public void updateObjectTTL(String objectKey, String versionId, long ttlInSeconds) throws ZOSException {
        // The TTL is carried inside the ObjectUpdateConfig JSON and is not range-checked here, so
        // zero or negative values reach the API as given.
        StratusClientAPI.updateObjectExpiration(
                addBucketName(
                        ObjectImpl.getAsJson(objectKey,
                                ObjectUpdateConfig.newInstance().setVersion(versionId).setTTL(ttlInSeconds))));
    }

    @Override
    public void resetObjectTTL(String objectKey) throws ZOSException {
        resetObjectTTL(objectKey, null);
    }

    @Override
    public void resetObjectTTL(String objectKey, String versionId) throws ZOSException {
        // Sends only key, version and bucket name; no TTL value is needed to reset.
        StratusClientAPI.resetObjectExpiration(
                addBucketName(
                        ObjectImpl.getAsJson(objectKey, ObjectUpdateConfig.newInstance().setVersion(versionId))));
    }

    @Override
    public void trashObject(String objectKey) throws ZOSException {
        trashObject(objectKey, null);
    }

    @Override
    public void trashObject(String objectKey, String versionId) throws ZOSException {
        StratusClientAPI
                .removeObject(
                        addBucketName(
                                ObjectImpl
                                        .getAsJson(objectKey, ObjectUpdateConfig.newInstance().setVersion(versionId))));
    }

    @Override
    public void trashMultiObjects(String objectKeyPrefix) throws ZOSException {
        // The prefix must be non-blank (checked in addPrefixParam), which prevents a blank prefix
        // from selecting every object in the bucket.
        JSONObject jsonObject = addBucketName(addPrefixParam(new JSONObject(), objectKeyPrefix));

        StratusClientAPI.removeObjectsByPrefix(jsonObject);
    }

    @Override
    public List<CorsRule> getCors() throws ZOSException {
        Optional<CORSConfiguration> corsConfigurationOptional = StratusClientAPI
                .getBucketCors(GetBucketCorsParams.builder()
                        .bucketName(encapsulatingZOSBucket.getName())
                        .build()
                );
        // A bucket with no CORS configuration yields an empty list rather than null.
        return corsConfigurationOptional.map(CORSConfiguration::corsRules)
                .orElse(Collections.emptyList());
    }

    @Override
    public void putCors(final CorsRule... corsRules) throws ZOSException {
        // At least one rule is required and none may be null; the rules are added to the request
        // in the order given.
        Preconditions.checkArgument(corsRules != null
                && corsRules.length > 0
                && Arrays.stream(corsRules).allMatch(Objects::nonNull));

        CreateBucketCorsParams.Builder corsParamBuilder = CreateBucketCorsParams.builder()
                .bucketName(encapsulatingZOSBucket.getName());
        for (CorsRule corsRule : corsRules) {
            corsParamBuilder.addRule(corsRule);
        }
        StratusClientAPI.putBucketCors(corsParamBuilder.build());
    }

    @Override
    public void updateCors(final CorsRule... corsRules) throws ZOSException {
        Preconditions.checkArgument(corsRules != null
                && corsRules.length > 0
                && Arrays.stream(corsRules).allMatch(Objects::nonNull));

        UpdateBucketCorsParams.Builder corsParamBuilder = UpdateBucketCorsParams.builder()
                .bucketName(encapsulatingZOSBucket.getName());
        for (CorsRule corsRule : corsRules) {
            // The update builder's method is addRules, while the create builder's is addRule; each
            // is called once per rule.
            corsParamBuilder.addRules(corsRule);
        }
        StratusClientAPI.updateBucketCors(corsParamBuilder.build());
    }

    @Override
    public void deleteCors() throws ZOSException {
        StratusClientAPI.deleteBucketCors(DeleteBucketCorsParams.builder()
                .bucketName(encapsulatingZOSBucket.getName())
                .build());
    }

    @Override
    public Container createContainer(String containerName, ContainerCreateConfig containerCreateConfig)
            throws ZOSException {
        Preconditions.checkArgument(StringUtils.isNotBlank(containerName));
        Preconditions.checkArgument(containerCreateConfig != null);
        // Both config types are cast to their Impl classes, so any other implementation throws
        // ClassCastException; the metadata is passed to the API separately from the JSON.
        ContainerCreateConfigImpl containerCreateConfigImpl = (ContainerCreateConfigImpl) containerCreateConfig;

        return ContainerImpl.newInstance(
                StratusClientAPI.createContainer(
                        ContainerImpl
                                .getCreateContainerJson(containerName, encapsulatingZOSBucket.getName(),
                                        containerCreateConfigImpl),
                        ((ContainerCreateConfigImpl) containerCreateConfig).getMetaData()),
                this);
    }

    @Override
    public Container getContainer(final String containerName, final ContainerFetchConfig containerFetchConfig)
            throws ZOSException {
        Preconditions.checkArgument(StringUtils.isNotBlank(containerName));
        Preconditions.checkArgument(containerFetchConfig != null);
        ContainerFetchConfigImpl containerFetchConfigImpl = (ContainerFetchConfigImpl) containerFetchConfig;

        // The returned ContainerImpl is given this BucketImpl as its parent bucket.
        return ContainerImpl.newInstance(
                StratusClientAPI.getContainer(
                        ContainerImpl.getFetchContainerJson(containerName, encapsulatingZOSBucket.getName(),
                                containerFetchConfigImpl)), this);
    }

    @Override
    public void deleteContainer(final String containerName, final String containerVersion) throws ZOSException {
        // Only the version is checked here; containerName goes into the request as given.
        Preconditions.checkArgument(containerVersion != null);

        StratusClientAPI.removeContainer(
                new JSONObject()
                        .put("containerName", containerName)
                        .put("bucketName", encapsulatingZOSBucket.getName())
                        .put("containerVersion", containerVersion));
    }

    @Override
    public void deleteContainer(Container container) throws ZOSException {
        Preconditions.checkArgument(container != null);

        deleteContainer(container.getContainerName(), container.getVersion());
    }

    /**
     * Returns the wrapped bucket's name unchanged, and copyObject reads it from both the source
     * and destination buckets.
     */
    protected String getModifiedBucketName() {
        return encapsulatingZOSBucket.getName();
    }

    @Override
    public String getURLForRESTApi(String objectKey) throws ZOSException {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "Invalid object key : %s", objectKey);

        // Path-style URL built from the fixed prefix: bucket "docs" and key "a/b.txt" give prefix
        // + "docs/a/b.txt?signature=" + the value from signObject; the key is not URL-encoded
        // here.
        return new StringBuilder(OLD_REST_API_URL_PREFIX)
                .append(encapsulatingZOSBucket.getName())
                .append("/").append(objectKey)
                .append("?signature=")
                .append(StratusClientAPI.signObject(encapsulatingZOSBucket, objectKey))
                .toString();
    }

    @Override
    public String getVHSignedPublicUrlForRESTApiObjectDownload(String objectKey, int expiryInSeconds,
            LinkedHashMap<String, String> additionalHeaders) throws ZOSException {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "Invalid object key : %s", objectKey);

        return new StringBuilder(
                Strings.lenientFormat(VHS_REST_API_URL_PREFIX_TEMPLATE, encapsulatingZOSBucket.getName()))
                .append(objectKey).append("?signature=").append(
                        StratusClientAPI.signObjectForVersion2(encapsulatingZOSBucket, objectKey, expiryInSeconds,
                                additionalHeaders)).append("&expiryInSeconds=").append(expiryInSeconds).toString();
    }

    @Override
    public String getVHSRESTApiObjectUrl(String objectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "Invalid object key : %s", objectKey);

        // Same virtual-host form as the signed URL, but with no signature or expiry query.
        return new StringBuilder(
                Strings.lenientFormat(VHS_REST_API_URL_PREFIX_TEMPLATE, encapsulatingZOSBucket.getName()))
                .append(objectKey)
                .toString();
    }

    @Override
    public String getStratusResourceRESTApiObjectUrl(String objectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "Invalid object key : %s", objectKey);

        // Path-style resource URL: prefix + bucket + "/" + key, with no signature.
        return new StringBuilder(STRATUS_RESOURCE_REST_API_URL_PREFIX)
                .append(encapsulatingZOSBucket.getName())
                .append("/").append(objectKey)
                .toString();
    }

    @Override
    public String getStratusResourceRESTApiZipObjectsUrl() {

        // The fixed "_zipDownload" path segment follows the bucket name, and no object key is
        // involved.
        return new StringBuilder(STRATUS_RESOURCE_REST_API_URL_PREFIX)
                .append(encapsulatingZOSBucket.getName())
                .append("/_zipDownload")
                .toString();
    }

    private JSONObject addBucketName(JSONObject jsonObject) {
        return jsonObject.put("bucketName", encapsulatingZOSBucket.getName());
    }

    private JSONObject addAdditionalMetaDataFetchParam(JSONObject jsonObject, boolean fetchAdditionalMetaData) {
        // retrieveMeta is written only when true, so a false flag leaves the request without the
        // key at all.
        return fetchAdditionalMetaData ? jsonObject.put("retrieveMeta", fetchAdditionalMetaData) : jsonObject;
    }

    private JSONObject addPrefixParam(final JSONObject jsonObject, final String objectKeyPrefix) {
        // Every prefix-based call goes through this check, so a blank or null prefix throws
        // IllegalArgumentException before any request is sent.
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKeyPrefix), "Invalid object key prefix : %s",
                objectKeyPrefix);

        return jsonObject.put("prefix", objectKeyPrefix);
    }

    public static BucketImpl wrap(ZOSBucket zosBucket) {
        BucketImpl bucket = null;

        if (zosBucket != null) {
            bucket = new BucketImpl(zosBucket);
        }

        return bucket;
    }

    public static JSONObject getAsJson(final String name, final boolean isVersioned, final boolean isEncrypted,
            final Long bucketOwnerZuid) {
        JSONObject bucketDetailsJson = new JSONObject();
        // Unlike the instance methods, which use the stored ZOSBucket name as is, the name here is
        // prefixed through BucketResolver: "docs" with prefix "svc-7" becomes "svc-7-docs".
        bucketDetailsJson.put("bucketName", BucketResolver.getInstance().getModifiedBucketName(name));
        bucketDetailsJson.put("dataspaceId", ServiceInfoHolder.getDataspaceName());

        // versioned is written only when true, while defaultEncryption is always written, and
        // owner only when an id is given.
        if (isVersioned) {
            bucketDetailsJson.put("versioned", true);
        }

        bucketDetailsJson.put("defaultEncryption", isEncrypted);

        if (bucketOwnerZuid != null) {
            bucketDetailsJson.put("owner", bucketOwnerZuid);
        }

        return bucketDetailsJson;
    }

    @Override
    public String toString() {
        return "Bucket{" +
                "encapsulatingZOSBucket=" + encapsulatingZOSBucket +
                '}';
    }
}
