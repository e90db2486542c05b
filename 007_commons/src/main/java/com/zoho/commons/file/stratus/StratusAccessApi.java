/*
 * Static bucket operations over StratusClientAPI, each rethrowing a ZOSException as a
 * ZCLException. Create and delete build their request JSON with Bucket.getAsJson. getBucket
 * prefixes the name through StratusUtil before the head call and wraps the result in a Bucket.
 */
package com.zoho.commons.file.stratus;

import com.zoho.commons.exception.ZCLException;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.util.List;

import org.json.JSONObject;

public class StratusAccessApi {

    /**
     * Throwing here, rather than only hiding the constructor, also blocks creation through
     * reflection.
     */
    private StratusAccessApi() {
        throw new IllegalStateException("Not to be initialized");
    }

    public static void createBucket(String bucketName, boolean isVersioned, boolean isEncrypted) {
        // Passes a null owner id, so getAsJson receives no owner.
        StratusAccessApi.createBucket(bucketName, isVersioned, isEncrypted, null);
    }

    public static void createBucket(String bucketName, boolean isVersioned, boolean isEncrypted, Long bucketOwnerZuid)
            throws ZCLException {
        try {
            StratusClientAPI.createBucket(Bucket.getAsJson(bucketName, isVersioned, isEncrypted, bucketOwnerZuid));
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public static Bucket getBucket(String bucketName) throws ZCLException {
        try {
            return Bucket.wrap(StratusClientAPI.headBucket(StratusUtil.getModifiedBucketName(bucketName)));
        } catch(ZOSException e){
            // A missing bucket is reported as null instead of an error, so callers must
            // null-check; every other error code is wrapped and thrown.
            if (e.getErrorCode() == ZOSException.ErrorCode.BUCKET_NOT_FOUND) {
                return null;
            }
            throw new ZCLException(e);
        }
    }

    public static void deleteBucket(String bucketName) throws ZCLException {
        JSONObject jsonObject= Bucket.getAsJson(bucketName, false, false, null);
        // Adds "force" set to true to the request built by getAsJson.
        jsonObject.put("force", true);
        try {
            StratusClientAPI.deleteBucket(jsonObject);
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }

    public static void deleteAllBuckets() throws ZCLException {
        try {
            List<ZOSBucket> allBuckets = StratusClientAPI.listAllBuckets();
            // Deletes every listed bucket one by one. The first failure ends the loop, and buckets
            // already deleted stay deleted.
            for (ZOSBucket bucket : allBuckets) {
                JSONObject bucketDetailsJson = new JSONObject();
                // The listed name is sent as it is, without going through getAsJson.
                bucketDetailsJson.put("bucketName", bucket.getName());
                bucketDetailsJson.put("force", true);
                StratusClientAPI.deleteBucket(bucketDetailsJson);
            }
        } catch (ZOSException e) {
            throw new ZCLException(e);
        }
    }
}
