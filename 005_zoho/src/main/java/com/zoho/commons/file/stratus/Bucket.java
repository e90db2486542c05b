/*
 * Wraps a non-null ZOSBucket and exposes object operations on it through the static client API.
 * Each object call builds a JSON request from an ObjectImpl holding the key, plus an optional
 * version or TTL. It then adds the bucket name and, if asked, the retrieveMeta flag. Client
 * ZOSExceptions are rethrown as unchecked ZCLException, except KEY_NOT_FOUND on single-object
 * reads, which returns null. Instances come only from wrap, and getAsJson builds the JSON for
 * creating a bucket.
 */
package com.zoho.commons.file.stratus;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.google.common.base.Preconditions;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.io.ZCLOutputStream;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.conf.Configuration;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Bucket {

    //For rest Api handling..
    private static final String REST_API_URL_PREFIX = "https://" + Configuration.getString("stratus.internal.domain") + "/storage/";

    private final ZOSBucket encapsulatingZOSBucket;

    private Bucket(ZOSBucket encapsulatingZOSBucket) {
        // Null is rejected here, so every method can dereference the wrapped bucket freely.
        this.encapsulatingZOSBucket = Objects.requireNonNull(encapsulatingZOSBucket);
    }

    public Boolean isVersioned() {
        return encapsulatingZOSBucket.isVersioned();
    }

    public Boolean isEncrypted() {
        return encapsulatingZOSBucket.isDefaultEncryptionEnabled();
    }

    public OutputStream createObject(String objectKey, ObjectParams objectParams) throws ZCLException {
        // objectParams must be an ObjectImpl instance, since any other ObjectParams type fails the
        // cast. The key is written into the caller's object, replacing any key it already held.
        ObjectImpl object = (ObjectImpl) objectParams; // 'objectParams' is mandatory. So, fetching object attributes from 'objectParams' only
        object.setKey(objectKey);

        try {
            // Returns the created object's data stream, wrapped by ZCLOutputStream, for the caller
            // to write content into.
            return ZCLOutputStream.wrap(StratusClientAPI.createObject(encapsulatingZOSBucket, object.getAsJson()).getObjectData());
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public ObjectInfo getObjectInfo(String objectKey) throws ZCLException {
        // This overload and the two that follow delegate with a null version and/or false, so all
        // lookups run through the four-argument form.
        return getObjectInfo(objectKey, null, false);
    }

    public ObjectInfo getObjectInfo(String objectKey, boolean fetchAdditionalMetaData) throws ZCLException {
        return getObjectInfo(objectKey, null, fetchAdditionalMetaData);
    }

    public ObjectInfo getObjectInfo(String objectKey, String version) throws ZCLException {
        return getObjectInfo(objectKey, version, false);
    }

    public ObjectInfo getObjectInfo(String objectKey, String version, boolean fetchAdditionalMetaData) throws ZCLException {
        ObjectImpl object = new ObjectImpl();
        object.setKey(objectKey);
        // A null version adds no version to the request.
        if (version != null) {
            object.setVersion(version);
        }

        // The request is built from the key and version JSON, then the bucket name is added, and
        // the retrieveMeta flag is added only when requested.
        JSONObject jsonObject = addAdditionalMetaDataFetchParam(addBucketName(object.getAsJson()), fetchAdditionalMetaData);

        try {
            return ObjectImpl.wrap(StratusClientAPI.headObject(jsonObject));
        } catch (ZOSException e) {
            // A missing key returns null rather than throwing, so callers must null-check; every
            // other client error becomes ZCLException.
            if (e.getErrorCode() == ZOSException.ErrorCode.KEY_NOT_FOUND) {
                return null;
            }
            throw new ZCLException(e);
        }
    }

    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey) throws ZCLException {
        return getObjectInfoWithContent(objectKey, null, false);
    }

    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, boolean fetchAdditionalMetaData) throws ZCLException {
        return getObjectInfoWithContent(objectKey, null, fetchAdditionalMetaData);
    }

    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, String version) throws ZCLException {
        return getObjectInfoWithContent(objectKey, version, false);
    }

    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, String version, boolean fetchAdditionalMetaData) throws ZCLException {
        ObjectImpl object = new ObjectImpl();
        object.setKey(objectKey);
        if (version != null) {
            object.setVersion(version);
        }

        JSONObject jsonObject = addAdditionalMetaDataFetchParam(addBucketName(object.getAsJson()), fetchAdditionalMetaData);
        try {
            // The decryption id is the bucket's dataspace id; when that is blank, the current
            // service org's zsoid is used instead.
            String dataspaceId = encapsulatingZOSBucket.getDataspaceId();
            if (StringUtils.isBlank(dataspaceId)) {
                ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
                dataspaceId = currentServiceOrg != null ? currentServiceOrg.getZsoid() : null;
            }
            // With no current service org the value is null, and org.json's put then removes the
            // key, so the request carries no decryptionId.
            jsonObject.put("decryptionId", dataspaceId);
            return ObjectImpl.wrap(StratusClientAPI.getObject(jsonObject));
        } catch (ZOSException e) {
            if (e.getErrorCode() == ZOSException.ErrorCode.KEY_NOT_FOUND) {
                return null;
            }
            throw new ZCLException(e);
        }
    }

    public List<ObjectInfo> getMultiObjectsInfo(String objectKeyPrefix) throws ZCLException {
        return getMultiObjectsInfo(objectKeyPrefix, false);
    }

    public List<ObjectInfo> getMultiObjectsInfo(String objectKeyPrefix, boolean fetchAdditionalMetaData) throws ZCLException {
        // The prefix must be non-blank or IllegalArgumentException is thrown before any call. The
        // bucket name is passed to listObjects as its own argument rather than in the JSON.
        JSONObject jsonObject = addAdditionalMetaDataFetchParam(addPrefixParam(new JSONObject(), objectKeyPrefix), fetchAdditionalMetaData);

        try {
            List<ZOSObject> zosObjects = StratusClientAPI.listObjects(encapsulatingZOSBucket.getName(), jsonObject);
            if (zosObjects != null) {
                // Each ZOSObject is wrapped, and the returned list is read-only. A null from the
                // client yields an empty list, so the result is never null.
                return Collections.unmodifiableList(zosObjects.stream().map(ObjectImpl::wrap).collect(Collectors.toList()));
            }
            return Collections.emptyList();
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public void updateObjectTTL(String objectKey, long ttlInSeconds) {
        updateObjectTTL(objectKey, null, ttlInSeconds);
    }

    public void updateObjectTTL(String objectKey, String version, long ttlInSeconds) {
        ObjectImpl object = new ObjectImpl();
        // setKey returns the same ObjectImpl, which lets setTTL chain; the TTL is given in
        // seconds.
        object.setKey(objectKey).setTTL(ttlInSeconds);
        if (version != null) {
            object.setVersion(version);
        }

        try {
            // KEY_NOT_FOUND is not treated specially here, so updating a missing object throws
            // ZCLException.
            StratusClientAPI.updateObjectExpiration(addBucketName(object.getAsJson()));
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public void resetObjectTTL(String objectKey) {
        resetObjectTTL(objectKey, null);
    }

    public void resetObjectTTL(String objectKey, String version) throws ZCLException {
        ObjectImpl object = new ObjectImpl();
        object.setKey(objectKey);
        // As with the reads, a null version leaves the version out of the expiration-reset
        // request.
        if (version != null) {
            object.setVersion(version);
        }

        try {
            StratusClientAPI.resetObjectExpiration(addBucketName(object.getAsJson()));
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public void trashObject(String objectKey) throws ZCLException {
        trashObject(objectKey, null);
    }

    public void trashObject(String objectKey, String version) throws ZCLException {
        ObjectImpl object = new ObjectImpl();
        object.setKey(objectKey);
        if (version != null) {
            object.setVersion(version);
        }

        try {
            // Removal is the same call with or without a version; only the presence of the version
            // field in the JSON differs.
            StratusClientAPI.removeObject(addBucketName(object.getAsJson()));
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public void trashMultiObjects(String objectKeyPrefix) {
        // The prefix must be non-blank, which rules out a blank prefix that would match every key.
        // All objects whose keys start with the prefix are removed in one call.
        JSONObject jsonObject = addBucketName(addPrefixParam(new JSONObject(), objectKeyPrefix));

        try {
            StratusClientAPI.removeObjectsByPrefix(jsonObject);
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public String getURLForRESTApi(String objectKey) throws ZCLException {
        // A blank key fails with IllegalArgumentException; a valid key is appended to the URL
        // exactly as given.
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "Invalid object key : %s", objectKey);

        try {
            // A new signature is requested from the client on each call, and signing errors are
            // wrapped as ZCLException.
            return new StringBuilder(REST_API_URL_PREFIX).append(encapsulatingZOSBucket.getName()).append("/").append(objectKey).append("?signature=").append(StratusClientAPI.signObject(encapsulatingZOSBucket, objectKey)).toString();
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    private JSONObject addBucketName(JSONObject jsonObject) {
        // org.json's put mutates and returns the same object, which lets these helpers be nested.
        return jsonObject.put("bucketName", encapsulatingZOSBucket.getName());
    }

    private JSONObject addAdditionalMetaDataFetchParam(JSONObject jsonObject, boolean fetchAdditionalMetaData) {
        // False leaves the request unchanged, so retrieveMeta is only ever sent as true.
        return fetchAdditionalMetaData ? jsonObject.put("retrieveMeta", fetchAdditionalMetaData) : jsonObject;
    }

    private JSONObject addPrefixParam(JSONObject jsonObject, String objectKeyPrefix) {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKeyPrefix), "Invalid object key prefix : %s", objectKeyPrefix);
        return jsonObject.put("prefix", objectKeyPrefix);
    }

    static Bucket wrap(ZOSBucket zosBucket) {
        Bucket bucket = null;
        // A null ZOSBucket maps to a null Bucket instead of throwing, unlike the constructor.
        if (zosBucket != null) {
            bucket = new Bucket(zosBucket);
        }
        return bucket;
    }

    static JSONObject getAsJson(String name, boolean isVersioned, boolean isEncrypted, Long bucketOwnerZuid) {
        JSONObject bucketDetailsJson = new JSONObject();

        // The name is transformed by StratusUtil before use, and the dataspace comes from
        // ServiceInfoHolder rather than the caller.
        bucketDetailsJson.put("bucketName", StratusUtil.getModifiedBucketName(name));
        bucketDetailsJson.put("dataspaceId", ServiceInfoHolder.getDataspaceName());
        // The optional fields appear only when set: for example, ("docs", true, false, null)
        // yields bucketName, dataspaceId and versioned:true, with no defaultEncryption or owner.
        if (isVersioned) {
            bucketDetailsJson.put("versioned", isVersioned);
        }
        if (isEncrypted) {
            bucketDetailsJson.put("defaultEncryption", isEncrypted);
        }

        if (bucketOwnerZuid != null) {
            bucketDetailsJson.put("owner", bucketOwnerZuid);
        }

        return bucketDetailsJson;
    }

}
