/*
 * Declares operations on one storage bucket: writing, reading, copying, zipping and trashing
 * objects by string key, managing CORS rules, building REST URLs and managing containers. Many
 * object calls come in overloads adding a version string or a shouldGetAllObjectElements flag to
 * the key. All but the two flag getters and the three URL builders that take only a name or
 * nothing declare ZOSException.
 */
package com.zoho.commons.file.stratus;

import com.zoho.commons.file.stratus.config.ContainerCreateConfig;
import com.zoho.commons.file.stratus.config.ContainerFetchConfig;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.pojo.cors.CorsRule;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;

public interface Bucket {
	public Boolean isVersioned();

	public Boolean isEncrypted();

	/**
	 * The object's bytes are written through the returned OutputStream, with options from
	 * ObjectCreateConfig.
	 */
	public OutputStream createObject(String object, ObjectCreateConfig config) throws ZOSException;

	public ObjectInfo getObjectInfo(String object) throws ZOSException;

	/**
	 * The four getObjectInfo forms combine an optional version string with an optional
	 * shouldGetAllObjectElements flag; getObjectInfoWithContent follows the same pattern.
	 */
	public ObjectInfo getObjectInfo(String object, boolean shouldGetAllObjectElements) throws ZOSException;

	public ObjectInfo getObjectInfo(String object, String version) throws ZOSException;

	public ObjectInfo getObjectInfo(String object, String version, boolean shouldGetAllObjectElements) throws ZOSException;

	public boolean doesObjectExists(String object) throws ZOSException;

	public boolean doesObjectExists(String object, String version) throws ZOSException;

	/**
	 * copyObject takes a destination Bucket, the second form also a separate target key;
	 * duplicateObject takes only a new key and no bucket.
	 */
	public void copyObject(String object, Bucket destBucket) throws ZOSException;

	public void copyObject(String fromObjectKey, Bucket withinThisBucket, String toObjectKey) throws ZOSException;

	public void duplicateObject(String object, String newObjectKey) throws ZOSException;

	/**
	 * Both zip forms write into a caller-supplied OutputStream, one taking a list of keys, the
	 * other a list of prefixes.
	 */
	public void zipObjectsWithKeys(List<String> objectKeys, OutputStream zipOutputStream) throws ZOSException;

	public void zipObjectsWithPrefixes(List<String> prefixes, OutputStream zipOutputStream) throws ZOSException;

	public ObjectInfoWithContent getObjectInfoWithContent(String object) throws ZOSException;

	public ObjectInfoWithContent getObjectInfoWithContent(String object, boolean shouldGetAllObjectElements) throws ZOSException;

	public ObjectInfoWithContent getObjectInfoWithContent(String object, String version) throws ZOSException;

	public ObjectInfoWithContent getObjectInfoWithContent(String object, String version, boolean shouldGetAllObjectElements) throws ZOSException;

	public List<ObjectInfo> getMultiObjectsInfo(String folderLikePrefix) throws ZOSException;

	public List<ObjectInfo> getMultiObjectsInfo(String folderLikePrefix, boolean shouldGetAllObjectElements) throws ZOSException;

	/**
	 * The TTL is passed as a long; the reset forms take no value.
	 */
	public void updateObjectTTL(String object, long ttl) throws ZOSException;

	public void updateObjectTTL(String object, String version, long ttl) throws ZOSException;

	public void resetObjectTTL(String object) throws ZOSException;

	public void resetObjectTTL(String object, String version) throws ZOSException;

	public void trashObject(String object) throws ZOSException;

	public void trashObject(String object, String version) throws ZOSException;
	
	public void trashMultiObjects(String folderLikePrefix) throws ZOSException;

	public List<CorsRule> getCors() throws ZOSException;

	public void putCors(CorsRule... rules) throws ZOSException;

	public void updateCors(CorsRule... rules) throws ZOSException;

	public void deleteCors() throws ZOSException;

	public String getURLForRESTApi(String object) throws ZOSException;

	/**
	 * Header pairs go in a LinkedHashMap, which keeps their insertion order; the expiry is an int
	 * named in milliseconds.
	 */
	public String getVHSignedPublicUrlForRESTApiObjectDownload(String bucketCName, int expiryTimeInMillis, LinkedHashMap<String, String> httpHeaders)
			throws ZOSException;

	public String getVHSRESTApiObjectUrl(String bucketCName);

	public String getStratusResourceRESTApiObjectUrl(String bucketName);

	public String getStratusResourceRESTApiZipObjectsUrl();

	/**
	 * Container calls take a String named string, plus a config object or, for deletion, a
	 * container id or a Container instance.
	 */
	public Container createContainer(String string, ContainerCreateConfig config) throws ZOSException;

	public Container getContainer(String string, ContainerFetchConfig config) throws ZOSException;

	public void deleteContainer(String string, String containerId) throws ZOSException;

	public void deleteContainer(Container container) throws ZOSException;
 
}
