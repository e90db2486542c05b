/*
 * Wraps a storage-client bucket object and runs object operations against it: each method builds a
 * JSON request, calls a static method on the client API, and rethrows any ZOSException as
 * ZCLException. Requests are assembled in order: ObjectImpl supplies the key and an optional
 * version, then the private helpers add the bucket name, prefix or metadata flag. Single-object
 * lookups return null when the key is missing, while other errors propagate. The class also builds
 * signed download URLs in two formats, and a static helper builds the JSON describing a bucket to
 * create. Instances come only from wrap, which maps null to null.
 */
package com.zoho.commons.file.stratus;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.google.common.base.Preconditions;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.io.IOUtils;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.conf.Configuration;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Bucket {

    /**
     * Read once at class load from configuration; getURLForRESTApi appends the bucket name, "/",
     * the key and the signature to it.
     */
    private static final String OLD_REST_API_URL_PREFIX = "https://" + Configuration.getString("stratus.internal.domain") + "/storage/";
    private static final String NEW_REST_API_URL_PREFIX_TEMPLATE = "https://%s." + Configuration.getString("vhs.stratus.external.domain") + "/";
    private final ZOSBucket encapsulatingZOSBucket;

    private Bucket(ZOSBucket encapsulatingZOSBucket) {
        // Rejecting null here lets every method use the wrapped bucket without checks; wrap
        // filters null before calling this.
        this.encapsulatingZOSBucket = Objects.requireNonNull(encapsulatingZOSBucket);
    }

    public Boolean isVersioned() {
        return encapsulatingZOSBucket.isVersioned();
    }

    public Boolean isEncrypted() {
        return encapsulatingZOSBucket.isDefaultEncryptionEnabled();
    }

    public OutputStream createObject(String objectKey, ObjectParams objectParams) throws ZCLException {
        // The caller's params must be an ObjectImpl, or this throws ClassCastException; setting
        // the key changes the caller's object.
        final ObjectImpl stratusObjAttrs = (ObjectImpl) objectParams;
        stratusObjAttrs.setKey(objectKey);
        try {
            // The client creates the object and returns its data sink, which is wrapped into the
            // OutputStream the caller writes the content to.
            return IOUtils.wrap(StratusClientAPI.createObject(encapsulatingZOSBucket, stratusObjAttrs.getAsJson()).getObjectData());
        }
        catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public ObjectInfo getObjectInfo(String objectKey) throws ZCLException {
		return getObjectInfo(objectKey, null, false);
	}

	public ObjectInfo getObjectInfo(String objectKey, boolean fetchAdditionalMetaData) throws ZCLException {
		return getObjectInfo(objectKey, null, fetchAdditionalMetaData);
	}

	public ObjectInfo getObjectInfo(String objectKey, String versionId) throws ZCLException {
        return getObjectInfo(objectKey, versionId, false);
    }

    /**
     * Every shorter overload lands here, passing a null version and/or false for the metadata
     * flag.
     */
    public ObjectInfo getObjectInfo(String objectKey, String versionId, boolean fetchAdditionalMetaData) throws ZCLException {
        final ObjectImpl stratusObjAttrs = new ObjectImpl();
        stratusObjAttrs.setKey(objectKey);
        // With no version the request has no version field.
        if(versionId != null) {
            stratusObjAttrs.setVersion(versionId);
        }
        // The helpers add the bucket name, then "retrieveMeta" only when the flag is true.
        final JSONObject reqJson = addAdditionalMetaDataFetchParam(addBucketName(stratusObjAttrs.getAsJson()), fetchAdditionalMetaData);
        try {
            return ObjectImpl.wrap(StratusClientAPI.headObject(reqJson));
        }
        catch (ZOSException e) {
			// A missing key is reported as null rather than an exception, so callers must check
			// the result; any other error is rethrown.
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

	public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, String versionId) throws ZCLException {
        return getObjectInfoWithContent(objectKey, versionId, false);
    }

    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, String versionId, boolean fetchAdditionalMetaData) throws ZCLException {
        final ObjectImpl stratusObjAttrs = new ObjectImpl();
        stratusObjAttrs.setKey(objectKey);
        if(versionId != null) {
            stratusObjAttrs.setVersion(versionId);
        }
        final JSONObject reqJson = addAdditionalMetaDataFetchParam(addBucketName(stratusObjAttrs.getAsJson()), fetchAdditionalMetaData);
        try {
            // Decrypt with the bucket's dataspace id, falling back to the current service org's id
            String dataspaceId = this.encapsulatingZOSBucket.getDataspaceId();
            // Blank covers null, empty and whitespace-only ids.
            if (StringUtils.isBlank(dataspaceId)) {
                final ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
                dataspaceId = currentServiceOrg != null ? currentServiceOrg.getZsoid() : null;
            }
            // If neither source yields an id, the value is null, and org.json's put with null
            // removes the key, so no decryption id is sent.
            reqJson.put("decryptionId", dataspaceId);
            return ObjectImpl.wrap(StratusClientAPI.getObject(reqJson));
        }
        catch (ZOSException e) {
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
        // The prefix is checked before any call, so a blank prefix throws
        // IllegalArgumentException; the bucket name goes as a separate argument, not in the JSON.
        final JSONObject reqJson = addAdditionalMetaDataFetchParam(addPrefixParam(new JSONObject(), objectKeyPrefix), fetchAdditionalMetaData);
        try {
            final List<ZOSObject> objectList = StratusClientAPI.listObjects(encapsulatingZOSBucket.getName(), reqJson);
            // A null list from the client becomes an empty list; otherwise each entry is wrapped
            // and the result cannot be modified.
            return objectList != null ? Collections.unmodifiableList(objectList.stream().map(ObjectImpl::wrap).collect(Collectors.toList())) : Collections.emptyList();
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public void updateObjectTTL(String objectKey, long ttlInSeconds) {
        updateObjectTTL(objectKey, null, ttlInSeconds);
    }

    public void updateObjectTTL(String objectKey, String versionId, long ttlInSeconds) {
        final ObjectImpl stratusObjAttrs = new ObjectImpl();
        // The TTL is given in seconds; setKey returns the same ObjectImpl, allowing the chained
        // setTTL.
        stratusObjAttrs.setKey(objectKey).setTTL(ttlInSeconds);
        if(versionId != null) {
            stratusObjAttrs.setVersion(versionId);
        }
        try {
            StratusClientAPI.updateObjectExpiration(addBucketName(stratusObjAttrs.getAsJson()));
        }
        catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public void resetObjectTTL(String objectKey) {
        resetObjectTTL(objectKey, null);
    }

    public void resetObjectTTL(String objectKey, String versionId) throws ZCLException {
        final ObjectImpl stratusObjAttrs = new ObjectImpl();
        stratusObjAttrs.setKey(objectKey);
        if(versionId != null) {
            stratusObjAttrs.setVersion(versionId);
        }
        try {
            // Sends only key, optional version and bucket name; no TTL value is involved.
            StratusClientAPI.resetObjectExpiration(addBucketName(stratusObjAttrs.getAsJson()));
        }
        catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public void trashObject(String objectKey) throws ZCLException {
        trashObject(objectKey, null);
    }

    public void trashObject(String objectKey, String version) throws ZCLException {
        final ObjectImpl stratusObjAttrs = new ObjectImpl();
        stratusObjAttrs.setKey(objectKey);
        if(version != null) {
            stratusObjAttrs.setVersion(version);
        }
        try {
            // With a null version the request carries no version field.
            StratusClientAPI.removeObject(addBucketName(stratusObjAttrs.getAsJson()));
        }
        catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public void trashMultiObjects(String objectKeyPrefix) {
        // The prefix check runs first, so a blank prefix fails before the bucket name is added or
        // any request is sent.
        final JSONObject reqJson = addBucketName(addPrefixParam(new JSONObject(), objectKeyPrefix));
        try {
            StratusClientAPI.removeObjectsByPrefix(reqJson);
        }
        catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public String getURLForRESTApi(String objectKey) throws ZCLException {
        // Guava's checkArgument throws IllegalArgumentException for a blank key, with the key
        // filled into the message.
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "Invalid object key : %s", objectKey);
        try {
            // Bucket "docs" and key "a/b.txt" give the prefix followed by
            // "docs/a/b.txt?signature=" and the client's signature for that key.
            return new StringBuilder(OLD_REST_API_URL_PREFIX).append(encapsulatingZOSBucket.getName())
                    .append("/")
                    .append(objectKey)
                    .append("?signature=")
                    .append(StratusClientAPI.signObject(encapsulatingZOSBucket, objectKey))
                    .toString();
        }
        catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public String getNewFormatURLForRESTApiDownload(String objectKey, int expiryInSeconds, LinkedHashMap<String, String> additionalHeaders) throws ZCLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKey), "Invalid object key : %s", objectKey);
        try {
            return new StringBuilder(String.format(NEW_REST_API_URL_PREFIX_TEMPLATE, encapsulatingZOSBucket.getName()))
                    .append(objectKey)
                    .append("?signature=")
                    .append(StratusClientAPI.signObjectForVersion2(encapsulatingZOSBucket, objectKey, expiryInSeconds, additionalHeaders))
                    .toString();
        }
        catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    private JSONObject addBucketName(JSONObject reqJson) {
        // JSONObject.put returns the same object, which lets the helpers be nested.
        return reqJson.put("bucketName", encapsulatingZOSBucket.getName());
    }

    private JSONObject addAdditionalMetaDataFetchParam(JSONObject reqJson, boolean fetchAdditionalMetaData) {
        // False leaves the flag out of the request entirely instead of sending false.
        return fetchAdditionalMetaData ? reqJson.put("retrieveMeta", fetchAdditionalMetaData) : reqJson;
    }

    private JSONObject addPrefixParam(JSONObject reqJson, String objectKeyPrefix) {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectKeyPrefix), "Invalid object key prefix : %s", objectKeyPrefix);
        return reqJson.put("prefix", objectKeyPrefix);
    }

    static Bucket wrap(ZOSBucket zosBucket) {
        Bucket bucket = null;
        // A null bucket gives a null result instead of the constructor's NullPointerException.
        if (zosBucket != null) {
            bucket = new Bucket(zosBucket);
        }
        return bucket;
    }

    static JSONObject getAsJson(String name, boolean isVersioned, boolean isEncrypted, Long bucketOwnerZuid) {
        JSONObject bucketDetailsJson = new JSONObject();
        // The stored name is the value returned by getModifiedBucketName, not the name passed in.
        bucketDetailsJson.put("bucketName", StratusUtil.getModifiedBucketName(name));
        bucketDetailsJson.put("dataspaceId", ServiceInfoHolder.getDataspaceName());
        // "versioned" is written only when true, while "defaultEncryption" is always written, true
        // or false.
        if(isVersioned) {
            bucketDetailsJson.put("versioned", true);
        }
        bucketDetailsJson.put("defaultEncryption", isEncrypted);
        // Without an owner id the request has no owner field.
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
