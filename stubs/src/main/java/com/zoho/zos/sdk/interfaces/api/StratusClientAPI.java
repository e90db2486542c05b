/*
 * Stand-in for the object-store SDK's client API: one static facade over an in-memory store
 * (buckets, versioned objects with expiry and trash, CORS rules, containers with elements) and
 * HMAC signatures for REST URLs. Bucket names arrive already service-prefixed. When a database is
 * configured (db.url, through the persistence stand-in's RelationalAPI) each bucket also has a row in
 * the SDK's own table ZOSBuckets(BUCKET_ID, BUCKET_NAME), created here if missing.
 */
package com.zoho.zos.sdk.interfaces.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.conf.Configuration;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.CombineAllElementsParams;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;
import com.zoho.zos.sdk.application.pojo.cors.CorsRule;
import com.zoho.zos.sdk.application.request.CreateBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteBucketCorsParams;
import com.zoho.zos.sdk.application.request.GetBucketCorsParams;
import com.zoho.zos.sdk.application.request.UpdateBucketCorsParams;

public final class StratusClientAPI {

    private static final Object LOCK = new Object();
    /**
     * All buckets, objects, containers and CORS rules live only in this static map inside the
     * running JVM, so nothing survives a restart and separate processes never share data, whereas
     * the real client keeps this data in the remote object-storage service.
     */
    private static final Map<String, BucketEntry> BUCKETS = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();
    private static final byte[] SIGNING_KEY = new byte[32];
    private static boolean bucketTableReady;

    static {
        new SecureRandom().nextBytes(SIGNING_KEY);
    }

    private static final class Version {
        final String id = newId();
        final long objectId;
        final byte[] data;
        final String userMetadata;
        final long createdAt = System.currentTimeMillis();
        Long expiresAt;

        Version(long objectId, byte[] data, String userMetadata, long ttlSeconds) {
            this.objectId = objectId;
            this.data = data;
            this.userMetadata = userMetadata;
            this.expiresAt = ttlSeconds > 0 ? createdAt + ttlSeconds * 1000L : null;
        }

        boolean isLive() {
            return expiresAt == null || System.currentTimeMillis() < expiresAt;
        }
    }

    private static final class ContainerVersion {
        final String name;
        final String id;
        final JSONObject userMetadata;
        final Long expiresAt;
        final LinkedHashMap<String, byte[]> elements = new LinkedHashMap<>();

        ContainerVersion(String name, String id, JSONObject userMetadata, long ttlSeconds) {
            this.name = name;
            this.id = id;
            this.userMetadata = userMetadata;
            this.expiresAt = ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : null;
        }

        boolean isLive() {
            return expiresAt == null || System.currentTimeMillis() < expiresAt;
        }
    }

    private static final class BucketEntry {
        final ZOSBucket bucket;
        /** Versions of each key, oldest first. */
        final TreeMap<String, List<Version>> objects = new TreeMap<>();
        final Map<String, List<Version>> trash = new HashMap<>();
        final Map<String, List<ContainerVersion>> containers = new HashMap<>();
        List<CorsRule> corsRules;

        BucketEntry(ZOSBucket bucket) {
            this.bucket = bucket;
        }

        boolean isVersioned() {
            return Boolean.TRUE.equals(bucket.isVersioned());
        }
    }

    private StratusClientAPI() {
    }

    private static String newId() {
        return Long.toString(System.currentTimeMillis(), 36) + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static BucketEntry bucket(String bucketName) throws ZOSException {
        BucketEntry entry = bucketName != null ? BUCKETS.get(bucketName) : null;
        if (entry == null) {
            throw new ZOSException(ErrorCode.BUCKET_NOT_FOUND, "No such bucket :: " + bucketName);
        }
        return entry;
    }

    private static String optString(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? String.valueOf(json.get(key)) : null;
    }

    // ---- buckets ----

    public static void createBucket(JSONObject bucketDetails) throws ZOSException {
        String name = optString(bucketDetails, "bucketName");
        if (name == null || name.isEmpty()) {
            throw new ZOSException(ErrorCode.INVALID_REQUEST, "bucketName is required");
        }
        synchronized (LOCK) {
            if (BUCKETS.containsKey(name)) {
                throw new ZOSException(ErrorCode.BUCKET_ALREADY_EXISTS, "Bucket exists :: " + name);
            }
            bucketRow("INSERT INTO ZOSBuckets (BUCKET_ID, BUCKET_NAME) SELECT COALESCE(MAX(BUCKET_ID), 0) + 1, ? FROM ZOSBuckets",
                    name);
            BUCKETS.put(name, new BucketEntry(new ZOSBucket(name, bucketDetails.optBoolean("versioned", false),
                    bucketDetails.optBoolean("defaultEncryption", false), optString(bucketDetails, "dataspaceId"),
                    bucketDetails.has("owner") ? bucketDetails.getLong("owner") : null)));
        }
    }

    public static ZOSBucket headBucket(String bucketName) throws ZOSException {
        synchronized (LOCK) {
            return bucket(bucketName).bucket;
        }
    }

    public static void deleteBucket(JSONObject bucketDetails) throws ZOSException {
        String name = optString(bucketDetails, "bucketName");
        synchronized (LOCK) {
            BucketEntry entry = bucket(name);
            if (!bucketDetails.optBoolean("force", false) && (!entry.objects.isEmpty() || !entry.containers.isEmpty())) {
                throw new ZOSException(ErrorCode.INVALID_REQUEST, "Bucket not empty :: " + name);
            }
            bucketRow("DELETE FROM ZOSBuckets WHERE BUCKET_NAME = ?", name);
            BUCKETS.remove(name);
        }
    }

    /** Runs a statement on the bucket's row when a database is configured. */
    private static void bucketRow(String sql, String bucketName) throws ZOSException {
        if (Configuration.getString("db.url") == null) {
            return;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            if (!bucketTableReady) {
                try (PreparedStatement create = conn.prepareStatement("CREATE TABLE IF NOT EXISTS ZOSBuckets "
                        + "(BUCKET_ID BIGINT NOT NULL PRIMARY KEY, BUCKET_NAME VARCHAR(255) NOT NULL UNIQUE)")) {
                    create.execute();
                }
                bucketTableReady = true;
            }
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, bucketName);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new ZOSException(ErrorCode.INTERNAL_ERROR, "Cannot record bucket " + bucketName + " :: " + e.getMessage(), e);
        }
    }

    public static List<ZOSBucket> listAllBuckets() throws ZOSException {
        synchronized (LOCK) {
            List<ZOSBucket> buckets = new ArrayList<>();
            for (BucketEntry entry : BUCKETS.values()) {
                buckets.add(entry.bucket);
            }
            return buckets;
        }
    }

    /** Permanently empties the bucket: objects and all their versions, trash, containers and CORS rules. */
    public static void purgeBucket(String bucketName) throws ZOSException {
        synchronized (LOCK) {
            BucketEntry entry = bucket(bucketName);
            entry.objects.clear();
            entry.trash.clear();
            entry.containers.clear();
            entry.corsRules = null;
        }
    }

    // ---- objects ----

    /** Stores a new version (versioned bucket) or replaces the key (unversioned bucket). */
    private static void store(BucketEntry entry, String key, Version version, boolean overwrite) throws ZOSException {
        List<Version> versions = entry.objects.get(key);
        boolean exists = versions != null && versions.stream().anyMatch(Version::isLive);
        if (entry.isVersioned()) {
            entry.objects.computeIfAbsent(key, k -> new ArrayList<>()).add(version);
            return;
        }
        if (exists && !overwrite) {
            throw new ZOSException(ErrorCode.KEY_ALREADY_EXISTS, "Object exists :: " + key);
        }
        List<Version> single = new ArrayList<>();
        single.add(version);
        entry.objects.put(key, single);
    }

    public static ZOSObject createObject(ZOSBucket bucket, JSONObject objectDetails) throws ZOSException {
        final String key = optString(objectDetails, "key");
        final boolean overwrite = objectDetails.optBoolean("overwrite", false);
        final long ttl = objectDetails.optLong("ttl", 0L);
        final String userMetadata = optString(objectDetails, "userMetadata");
        final String bucketName = bucket.getName();
        synchronized (LOCK) {
            BucketEntry entry = bucket(bucketName);
            List<Version> versions = entry.objects.get(key);
            if (!entry.isVersioned() && !overwrite && versions != null && versions.stream().anyMatch(Version::isLive)) {
                throw new ZOSException(ErrorCode.KEY_ALREADY_EXISTS, "Object exists :: " + key);
            }
        }
        final long objectId = IDS.incrementAndGet();
        ZOSObject zosObject = new ZOSObject(objectId, key, null, bucket);
        zosObject.setOverwrite(overwrite);
        zosObject.setTtl(ttl);
        zosObject.setObjectUserMetadata(userMetadata);
        zosObject.setObjectData(new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                synchronized (LOCK) {
                    try {
                        store(bucket(bucketName), key, new Version(objectId, toByteArray(), userMetadata, ttl), overwrite);
                    } catch (ZOSException e) {
                        throw new IOException(e.getMessage(), e);
                    }
                }
            }
        });
        return zosObject;
    }

    private static Version findVersion(BucketEntry entry, String key, String versionId) {
        List<Version> versions = entry.objects.get(key);
        if (versions == null) {
            return null;
        }
        for (int i = versions.size() - 1; i >= 0; i--) {
            Version v = versions.get(i);
            if (v.isLive() && (versionId == null || versionId.equals(v.id))) {
                return v;
            }
        }
        return null;
    }

    private static ZOSObject toZOSObject(BucketEntry entry, String key, Version v, boolean withMeta,
            boolean withContent) {
        ZOSObject zosObject = new ZOSObject(v.objectId, key, v.id, entry.bucket);
        zosObject.setCreatedAt(new Timestamp(v.createdAt));
        zosObject.setContentLength((long) v.data.length);
        if (withMeta) {
            zosObject.setObjectUserMetadata(v.userMetadata);
        }
        if (withContent) {
            zosObject.setObjectContent(new ByteArrayInputStream(v.data));
        }
        if (v.expiresAt != null) {
            zosObject.setTtl(Math.max(0L, (v.expiresAt - System.currentTimeMillis()) / 1000L));
        }
        return zosObject;
    }

    private static ZOSObject readObject(JSONObject request, boolean withContent) throws ZOSException {
        String key = optString(request, "key");
        String versionId = optString(request, "version");
        synchronized (LOCK) {
            BucketEntry entry = bucket(optString(request, "bucketName"));
            Version v = findVersion(entry, key, versionId);
            if (v == null) {
                throw new ZOSException(ErrorCode.KEY_NOT_FOUND, "No such object :: " + key + " :: " + versionId);
            }
            return toZOSObject(entry, key, v, request.optBoolean("retrieveMeta", false), withContent);
        }
    }

    public static ZOSObject headObject(JSONObject request) throws ZOSException {
        return readObject(request, false);
    }

    public static ZOSObject getObject(JSONObject request) throws ZOSException {
        return readObject(request, true);
    }

    public static boolean doesObjectExist(String bucketName, String key, String versionId) throws ZOSException {
        synchronized (LOCK) {
            return findVersion(bucket(bucketName), key, versionId) != null;
        }
    }

    public static List<ZOSObject> listObjects(String bucketName, JSONObject request) throws ZOSException {
        String prefix = optString(request, "prefix");
        boolean withMeta = request.optBoolean("retrieveMeta", false);
        synchronized (LOCK) {
            BucketEntry entry = bucket(bucketName);
            List<ZOSObject> result = new ArrayList<>();
            for (String key : entry.objects.keySet()) {
                if (prefix == null || key.startsWith(prefix)) {
                    Version v = findVersion(entry, key, null);
                    if (v != null) {
                        result.add(toZOSObject(entry, key, v, withMeta, false));
                    }
                }
            }
            return result;
        }
    }

    /** Copies the latest version of key to copyTo[0] (or the same key when absent or null) in destBucketName. */
    public static void copyObject(JSONObject request) throws ZOSException {
        String key = optString(request, "key");
        String destKey = key;
        JSONArray copyTo = request.optJSONArray("copyTo");
        if (copyTo != null && copyTo.length() > 0 && !copyTo.isNull(0)) {
            destKey = copyTo.getString(0);
        }
        synchronized (LOCK) {
            BucketEntry source = bucket(optString(request, "sourceBucketName"));
            BucketEntry dest = bucket(optString(request, "destBucketName"));
            Version v = findVersion(source, key, optString(request, "version"));
            if (v == null) {
                throw new ZOSException(ErrorCode.KEY_NOT_FOUND, "No such object :: " + key);
            }
            store(dest, destKey, new Version(IDS.incrementAndGet(), v.data, v.userMetadata, 0L), true);
        }
    }

    private static List<Version> targetVersions(BucketEntry entry, String key, String versionId) throws ZOSException {
        List<Version> targets = new ArrayList<>();
        List<Version> versions = entry.objects.get(key);
        if (versions != null) {
            for (Version v : versions) {
                if (v.isLive() && (versionId == null || versionId.equals(v.id))) {
                    targets.add(v);
                }
            }
        }
        if (targets.isEmpty()) {
            throw new ZOSException(ErrorCode.KEY_NOT_FOUND, "No such object :: " + key + " :: " + versionId);
        }
        return targets;
    }

    public static void updateObjectExpiration(JSONObject request) throws ZOSException {
        long ttl = request.optLong("ttl", 0L);
        synchronized (LOCK) {
            BucketEntry entry = bucket(optString(request, "bucketName"));
            for (Version v : targetVersions(entry, optString(request, "key"), optString(request, "version"))) {
                v.expiresAt = System.currentTimeMillis() + ttl * 1000L;
            }
        }
    }

    public static void resetObjectExpiration(JSONObject request) throws ZOSException {
        synchronized (LOCK) {
            BucketEntry entry = bucket(optString(request, "bucketName"));
            for (Version v : targetVersions(entry, optString(request, "key"), optString(request, "version"))) {
                v.expiresAt = null;
            }
        }
    }

    private static void trash(BucketEntry entry, String key, String versionId) throws ZOSException {
        List<Version> targets = targetVersions(entry, key, versionId);
        List<Version> versions = entry.objects.get(key);
        versions.removeAll(targets);
        if (versions.isEmpty()) {
            entry.objects.remove(key);
        }
        entry.trash.computeIfAbsent(key, k -> new ArrayList<>()).addAll(targets);
    }

    /** Soft-deletes the whole key, or only the given version. */
    public static void removeObject(JSONObject request) throws ZOSException {
        synchronized (LOCK) {
            trash(bucket(optString(request, "bucketName")), optString(request, "key"), optString(request, "version"));
        }
    }

    public static void removeObjectsByPrefix(JSONObject request) throws ZOSException {
        String prefix = optString(request, "prefix");
        synchronized (LOCK) {
            BucketEntry entry = bucket(optString(request, "bucketName"));
            for (String key : new ArrayList<>(entry.objects.keySet())) {
                if (prefix != null && key.startsWith(prefix) && findVersion(entry, key, null) != null) {
                    trash(entry, key, null);
                }
            }
        }
    }

    /** Live versions of the key, newest first; the first is the latest. */
    public static List<VersionSummary> listKeyVersions(JSONObject request) throws ZOSException {
        String key = optString(request, "key");
        synchronized (LOCK) {
            BucketEntry entry = bucket(optString(request, "bucketName"));
            List<VersionSummary> result = new ArrayList<>();
            List<Version> versions = entry.objects.get(key);
            if (versions != null) {
                for (int i = versions.size() - 1; i >= 0; i--) {
                    Version v = versions.get(i);
                    if (v.isLive()) {
                        result.add(new VersionSummary(v.id, (long) v.data.length, result.isEmpty(),
                                new Date(v.createdAt)));
                    }
                }
            }
            return result;
        }
    }

    // ---- CORS ----

    public static Optional<CORSConfiguration> getBucketCors(GetBucketCorsParams params) throws ZOSException {
        synchronized (LOCK) {
            List<CorsRule> rules = bucket(params.bucketName()).corsRules;
            return rules != null ? Optional.of(new CORSConfiguration(rules)) : Optional.empty();
        }
    }

    public static void putBucketCors(CreateBucketCorsParams params) throws ZOSException {
        synchronized (LOCK) {
            bucket(params.bucketName()).corsRules = new ArrayList<>(params.rules());
        }
    }

    public static void updateBucketCors(UpdateBucketCorsParams params) throws ZOSException {
        synchronized (LOCK) {
            bucket(params.bucketName()).corsRules = new ArrayList<>(params.rules());
        }
    }

    public static void deleteBucketCors(DeleteBucketCorsParams params) throws ZOSException {
        synchronized (LOCK) {
            bucket(params.bucketName()).corsRules = null;
        }
    }

    // ---- containers and elements ----

    private static ContainerVersion findContainer(BucketEntry entry, String name, String versionId)
            throws ZOSException {
        List<ContainerVersion> versions = entry.containers.get(name);
        if (versions != null) {
            for (int i = versions.size() - 1; i >= 0; i--) {
                ContainerVersion c = versions.get(i);
                if (c.isLive() && (versionId == null || versionId.equals(c.id))) {
                    return c;
                }
            }
        }
        throw new ZOSException(ErrorCode.CONTAINER_NOT_FOUND, "No such container :: " + name + " :: " + versionId);
    }

    private static ZOSElement toZOSElement(String name, byte[] data) {
        ZOSElement element = new ZOSElement(name);
        element.setElementContent(new ByteArrayInputStream(data));
        return element;
    }

    private static ZOSContainer toZOSContainer(BucketEntry entry, ContainerVersion c, boolean withElements,
            boolean withMeta) {
        List<ZOSElement> elements = new ArrayList<>();
        if (withElements) {
            c.elements.forEach((name, data) -> elements.add(toZOSElement(name, data)));
        }
        return new ZOSContainer(c.name, c.id, entry.bucket.getName(), entry.bucket.getDataspaceId(),
                withMeta ? c.userMetadata : null, elements);
    }

    public static ZOSContainer createContainer(JSONObject request, JSONObject userMetadata) throws ZOSException {
        String name = optString(request, "containerName");
        String versionId = optString(request, "containerVersion");
        synchronized (LOCK) {
            BucketEntry entry = bucket(optString(request, "bucketName"));
            List<ContainerVersion> versions = entry.containers.computeIfAbsent(name, k -> new ArrayList<>());
            if (versionId != null && versions.stream().anyMatch(c -> versionId.equals(c.id))) {
                throw new ZOSException(ErrorCode.INVALID_REQUEST, "Container version exists :: " + versionId);
            }
            ContainerVersion c = new ContainerVersion(name, versionId != null ? versionId : newId(), userMetadata,
                    request.optLong("ttl", 0L));
            versions.add(c);
            return toZOSContainer(entry, c, false, true);
        }
    }

    public static ZOSContainer getContainer(JSONObject request) throws ZOSException {
        synchronized (LOCK) {
            BucketEntry entry = bucket(optString(request, "bucketName"));
            ContainerVersion c = findContainer(entry, optString(request, "containerName"),
                    optString(request, "containerVersion"));
            return toZOSContainer(entry, c, request.optBoolean("includeElements", false),
                    request.optBoolean("retrieveMeta", false));
        }
    }

    public static void removeContainer(JSONObject request) throws ZOSException {
        synchronized (LOCK) {
            BucketEntry entry = bucket(optString(request, "bucketName"));
            String name = optString(request, "containerName");
            ContainerVersion c = findContainer(entry, name, optString(request, "containerVersion"));
            List<ContainerVersion> versions = entry.containers.get(name);
            versions.remove(c);
            if (versions.isEmpty()) {
                entry.containers.remove(name);
            }
        }
    }

    private static ContainerVersion container(JSONObject request) throws ZOSException {
        return findContainer(bucket(optString(request, "bucketName")), optString(request, "containerName"),
                optString(request, "containerVersion"));
    }

    public static List<ZOSElement> listElements(JSONObject request) throws ZOSException {
        synchronized (LOCK) {
            List<ZOSElement> elements = new ArrayList<>();
            container(request).elements.forEach((name, data) -> elements.add(toZOSElement(name, data)));
            return elements;
        }
    }

    public static ZOSElement getElement(JSONObject request) throws ZOSException {
        String name = optString(request, "elementName");
        synchronized (LOCK) {
            byte[] data = container(request).elements.get(name);
            if (data == null) {
                throw new ZOSException(ErrorCode.ELEMENT_NOT_FOUND, "No such element :: " + name);
            }
            return toZOSElement(name, data);
        }
    }

    private static ZOSElement writeElement(JSONObject request, boolean replace) throws ZOSException {
        final String name = optString(request, "elementName");
        final ContainerVersion c;
        synchronized (LOCK) {
            c = container(request);
            if (!replace && c.elements.containsKey(name)) {
                throw new ZOSException(ErrorCode.ELEMENT_ALREADY_EXISTS, "Element exists :: " + name);
            }
        }
        ZOSElement element = new ZOSElement(name);
        element.setElementData(new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                synchronized (LOCK) {
                    if (!replace && c.elements.containsKey(name)) {
                        throw new IOException("Element exists :: " + name);
                    }
                    c.elements.put(name, toByteArray());
                }
            }
        });
        return element;
    }

    public static ZOSElement createElement(JSONObject request) throws ZOSException {
        return writeElement(request, false);
    }

    public static ZOSElement replaceElement(JSONObject request) throws ZOSException {
        return writeElement(request, true);
    }

    public static void removeElement(JSONObject request) throws ZOSException {
        String name = optString(request, "elementName");
        synchronized (LOCK) {
            if (container(request).elements.remove(name) == null) {
                throw new ZOSException(ErrorCode.ELEMENT_NOT_FOUND, "No such element :: " + name);
            }
        }
    }

    /** Concatenates the container version's elements, in upload order, into objectKey of the bucket. */
    public static void combineAllElements(CombineAllElementsParams params) throws ZOSException {
        synchronized (LOCK) {
            BucketEntry entry = bucket(params.getBucketName());
            ContainerVersion c = findContainer(entry, params.getContainerName(), params.getContainerVersion());
            ByteArrayOutputStream merged = new ByteArrayOutputStream();
            for (Map.Entry<String, byte[]> element : c.elements.entrySet()) {
                if (params.getDecryptionIdProvider() != null) {
                    params.getDecryptionIdProvider().apply(toZOSElement(element.getKey(), element.getValue()));
                }
                merged.write(element.getValue(), 0, element.getValue().length);
            }
            store(entry, params.getObjectKey(), new Version(IDS.incrementAndGet(), merged.toByteArray(), null, 0L),
                    params.isOverwrite());
        }
    }

    // ---- signatures ----

    private static String hmac(String data) throws ZOSException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new ZOSException(ErrorCode.INTERNAL_ERROR, "Cannot sign", e);
        }
    }

    private static String v2Data(String bucketName, String key, int expiryInSeconds,
            LinkedHashMap<String, String> headers) {
        StringBuilder data = new StringBuilder("v2\n").append(bucketName).append('\n').append(key).append('\n')
                .append(expiryInSeconds);
        if (headers != null) {
            for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> header = it.next();
                data.append('\n').append(header.getKey()).append(':').append(header.getValue());
            }
        }
        return data.toString();
    }

    public static String signObject(ZOSBucket bucket, String key) throws ZOSException {
        return hmac("v1\n" + bucket.getName() + "\n" + key);
    }

    public static String signObjectForVersion2(ZOSBucket bucket, String key, int expiryInSeconds,
            LinkedHashMap<String, String> headers) throws ZOSException {
        return hmac(v2Data(bucket.getName(), key, expiryInSeconds, headers));
    }

    /** Checks a signature made by signObject (for tests). */
    public static boolean verifySignature(String bucketName, String key, String signature) throws ZOSException {
        return signature != null && MessageDigest.isEqual(hmac("v1\n" + bucketName + "\n" + key)
                .getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    /** Checks a signature made by signObjectForVersion2 (for tests). */
    public static boolean verifySignatureForVersion2(String bucketName, String key, int expiryInSeconds,
            LinkedHashMap<String, String> headers, String signature) throws ZOSException {
        return signature != null && MessageDigest.isEqual(hmac(v2Data(bucketName, key, expiryInSeconds, headers))
                .getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    /** Drops every bucket (for tests). */
    public static void reset() {
        synchronized (LOCK) {
            BUCKETS.clear();
        }
    }
}
