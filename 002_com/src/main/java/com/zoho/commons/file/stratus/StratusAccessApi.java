/*
 * Static entry point for the bucket lifecycle: it builds JSON payloads through BucketImpl, sends
 * them to StratusClientAPI and wraps fetched buckets as Bucket objects. getBucket maps the name
 * through BucketResolver before the lookup, and both delete methods pass force true.
 */
package com.zoho.commons.file.stratus;

import com.zoho.commons.exception.sql.ZCLSQLException;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.util.List;

import zoho.internal.commons.file.startus.BucketImpl;
import zoho.internal.commons.file.startus.BucketResolver;

public class StratusAccessApi {
    
    /**
     * Throwing here blocks reflective instantiation as well as direct calls.
     */
    private StratusAccessApi() {
        throw new IllegalStateException("Not to be initialized");
    }
    
    /**
     * Create a stratus bucket with the given configuration.
     * @param bucketName unique bucket name
     * @param isVersioned versioning preference
     * @param isEncrypted encryption preference
     * @throws ZOSException when bucket creation fails
     */
    public static void createBucket(String bucketName, boolean isVersioned, boolean isEncrypted) throws ZOSException {
        createBucket(bucketName, isVersioned, isEncrypted, null);
    }
    
    /**
     * bucketOwnerZuid may be null, which is what the three-argument overload passes.
     */
    public static void createBucket(String bucketName, boolean isVersioned, boolean isEncrypted, Long bucketOwnerZuid) throws ZOSException {
        StratusClientAPI.createBucket(BucketImpl.getAsJson(bucketName, isVersioned, isEncrypted, bucketOwnerZuid));
    }
    
    public static Bucket getBucket(String bucketName) throws ZOSException {
        try {
            return BucketImpl.wrap(
                StratusClientAPI.headBucket(
                    BucketResolver.getInstance().getModifiedBucketName(bucketName)
                )
            );
        } catch(ZOSException e) {
            // Only a missing bucket becomes null and every other failure reaches the caller, so
            // callers must handle both outcomes.
            if(e.getErrorCode() == ZOSException.ErrorCode.BUCKET_NOT_FOUND ) {
                return null;
            }
            throw e;
        }
    }
    
    public static void deleteBucket(String bucketName) throws ZOSException {
        // Reuses the creation payload builder with both flags false, then adds force true to the
        // payload.
        org.json.JSONObject payload = BucketImpl.getAsJson(bucketName, false, false, null);
        payload.put("force", true);
        StratusClientAPI.deleteBucket(payload);
    }
    
    /**
     * Delete all buckets
     * @throws ZOSException When delete fails
     */
    public static void deleteAllBuckets() throws ZOSException {
        List<ZOSBucket> allBuckets = StratusClientAPI.listAllBuckets();
        
        org.json.JSONObject bucketDetailsJson;
        for (ZOSBucket bucket : allBuckets) {
            bucketDetailsJson = new org.json.JSONObject();
            // Names from the listing are sent as they are, with no BucketResolver mapping, and the
            // loop stops at the first failed delete.
            bucketDetailsJson.put("bucketName", bucket.getName());
            bucketDetailsJson.put("force", true);
            StratusClientAPI.deleteBucket(bucketDetailsJson);
        }
    }
    
    /**
     * Counts rows in the ZOSBuckets table instead of asking the storage service; -1 means the
     * query returned no row.
     */
    public static int getBucketCountByQuery() throws ZCLSQLException {
        return StratusAdminMaintenance.getBucketCountBySelectQuery();
    }
}
