package com.zoho.commons.file.stratus;

import com.zoho.commons.file.stratus.config.ContainerCreateConfig;
import com.zoho.commons.file.stratus.config.ContainerFetchConfig;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.pojo.cors.CorsRule;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Operations on one storage bucket. Every method here except the URL builders reports failure as
 * ZOSException.
 */
public interface Bucket {

    /**
     * Boxed Boolean, so auto-unboxing a null result would throw NullPointerException.
     */
    public Boolean isVersioned();

    public Boolean isEncrypted();

    /**
     *
     * @param objectKey
     * @param objectCreateConfig
     * @return stream to write the content of the object
     * @throws ZOSException
     */
    public OutputStream createObject(String objectKey, ObjectCreateConfig objectCreateConfig) throws ZOSException;

    /**
     * Will fetch both object meta and version details
     *
     * @param objectKey
     * @return
     * @throws ZOSException
     */
    public ObjectInfo getObjectInfo(String objectKey) throws ZOSException;

    /**
     * while fetching all meta info. Version specific details are not fetched
     * unless withDetails is true
     *
     * @param objectKey
     * @param withDetails
     * @return
     * @throws ZOSException
     */
    public ObjectInfo getObjectInfo(String objectKey, boolean withDetails) throws ZOSException;

    /**
     * Reads the given version rather than the latest one.
     */
    public ObjectInfo getObjectInfo(String objectKey, String version) throws ZOSException;

    /**
     * withDetails has the same meaning as in getObjectInfo(String, boolean).
     */
    public ObjectInfo getObjectInfo(String objectKey, String version, boolean withDetails) throws ZOSException;

    /**
     * The overload below checks one version instead.
     */
    public boolean doesObjectExists(String objectKey) throws ZOSException;

    public boolean doesObjectExists(String objectKey, String version) throws ZOSException;

    /**
     *
     * @param sourceObjectKey
     * @param destinationBucket
     * @throws ZOSException
     */
    public void copyObject(String sourceObjectKey, Bucket destinationBucket) throws ZOSException;

    /**
     *
     * @param sourceObjectKey
     * @param destinationBucket
     * @param destinationBucketLocatorId - should be destination bucket locator id
     * @throws ZOSException
     */
    public void copyObject(String sourceObjectKey, Bucket destinationBucket, String destinationBucketLocatorId) throws ZOSException;

    /**
     * Both arguments are key prefixes, not single object keys.
     */
    public void duplicateObject(String srcPrefix, String dstPrefix) throws ZOSException;

    /**
     * Zip data is written to the given stream rather than returned.
     */
    public void zipObjectsWithKeys(List<String> keys, OutputStream outputStream) throws ZOSException;

    /**
     * Takes key prefixes instead of exact keys.
     */
    public void zipObjectsWithPrefixes(List<String> prefixes, OutputStream outputStream) throws ZOSException;


    /**
     * get object meta and latest version
     *
     * @param objectKey
     * @return
     * @throws ZOSException
     */
    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey) throws ZOSException;

    /**
     * withDetails has the same meaning as in getObjectInfo.
     */
    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, boolean withDetails) throws ZOSException;

    /**
     * versionId selects a version instead of the latest.
     */
    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, String versionId) throws ZOSException;

    public ObjectInfoWithContent getObjectInfoWithContent(String objectKey, String versionId, boolean withDetails) throws ZOSException;


    /**
     * get info of all objects starting with provided prefix.
     *
     * @param prefix
     * @return
     * @throws ZOSException
     */
    public List<ObjectInfo> getMultiObjectsInfo(String prefix) throws ZOSException;

    /**
     * withDetails has the same meaning as in getObjectInfo.
     */
    public List<ObjectInfo> getMultiObjectsInfo(String prefix, boolean withDetails) throws ZOSException;

    /**
     * The expiry is given in minutes.
     */
    public void updateObjectTTL(String objectKey, long expiryInMins) throws ZOSException;

    /**
     * Applies the expiry to the given version.
     */
    public void updateObjectTTL(String objectKey, String versionId, long expiryInMins) throws ZOSException;

    /**
     * Counterpart of updateObjectTTL that takes no expiry.
     */
    public void resetObjectTTL(String objectKey) throws ZOSException;

    public void resetObjectTTL(String objectKey, String versionId) throws ZOSException;

    /**
     *
     * @param objectKey
     * @throws ZOSException
     */
    public void trashObject(String objectKey) throws ZOSException;

    /**
     * Takes a versionId to pick one version.
     */
    public void trashObject(String objectKey, String versionId) throws ZOSException;

    /**
     * Trashes the object as part of the existing transaction.
     *
     * @param objectKey
     *
     */
    public void trashObjectBoundWithExistingTransaction(String objectKey) throws ZOSException;

    /**
     * Version form of the transaction-bound trash.
     */
    public void trashObjectBoundWithExistingTransaction(String objectKey, String versionId) throws ZOSException;

    /**
     * Takes a prefix, unlike trashObject, which takes a single key.
     */
    public void trashMultiObjects(String prefix) throws ZOSException;

    /**
     * Get CORS rules.
     *
     * @return
     * @throws com.zoho.zos.sdk.application.exception.ZOSException
     */
    public List<CorsRule> getCors() throws ZOSException;

    /**
     * Put new CORS rules
     *
     * @param corsRules
     * @throws com.zoho.zos.sdk.application.exception.ZOSException
     */
    public void putCors(CorsRule... corsRules) throws ZOSException;

    /**
     * Update CORS rules.
     *
     * @param corsRules
     * @throws com.zoho.zos.sdk.application.exception.ZOSException
     */
    public void updateCors(CorsRule... corsRules) throws ZOSException;

    /**
     * Delete CORS
     *
     * @throws com.zoho.zos.sdk.application.exception.ZOSException
     */
    public void deleteCors() throws ZOSException;

    /**
     *
     * @return object url which can be accessed through RESTApi
     */
    public String getURLForRESTApi(String objectKey) throws ZOSException;

    /**
     *
     * @return signed object url which can be accessed through RESTApi
     */
    public String getVHSignedPublicUrlForRESTApiObjectDownload(String objectKey, int expiryInMinutes, LinkedHashMap<String, String> urlSpecificProp) throws ZOSException;

    // direct REST API url to get the object
    public String getVHSRESTApiObjectUrl(String objectKey);

    /**
     * Declares no ZOSException, unlike getURLForRESTApi.
     */
    public String getStratusResourceRESTApiObjectUrl(String objectKey);

    /**
     * Takes no key, so the objects to zip are not part of this URL.
     */
    public String getStratusResourceRESTApiZipObjectsUrl();


    /**
     * Creates a container in this bucket.
     * @param containerName name to be created.
     * @param containerCreateConfig config when new version have to be created when object added to its bucket
     * @return newly created container.
     * @throws ZOSException
     */
    public Container createContainer(String containerName, ContainerCreateConfig containerCreateConfig) throws ZOSException;

    /**
     * Gets info of the container in the bucket with provided containerName and configured based on containerFetchConfig.
     * @param containerName containerName which has to be retrieved.
     * @param containerFetchConfig config while loading the container info.
     * @return container for the containerName.
     * @throws ZOSException
     */
    public Container getContainer(String containerName, ContainerFetchConfig containerFetchConfig) throws ZOSException;

    /**
     * Deleted the container with provided name and also its associated objects and its versions.
     * @param containerName
     * @param expectedUpdateTime
     * @throws ZOSException
     */
    public void deleteContainer(String containerName, String expectedUpdateTime) throws ZOSException;

    /**
     * If toBeDeleted container version is not available this call will throw exception
     * @param container toBeDeleted container to be deleted; "container" containes the container name and its updateTime.
     * @throws ZOSException
     */
    public void deleteContainer(Container container) throws ZOSException;


}
