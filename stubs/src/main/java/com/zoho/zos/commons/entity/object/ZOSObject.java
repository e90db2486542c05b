/*
 * Stand-in for the object-store SDK's object entity: one version of a key, with its content
 * (reads) or the stream that becomes its content on close (writes).
 */
package com.zoho.zos.commons.entity.object;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;

public class ZOSObject {

    private final long id;
    private final String key;
    private final String version;
    private final ZOSBucket bucket;
    private String objectUserMetadata;
    private Timestamp createdAt;
    private Long contentLength;
    private InputStream objectContent;
    private OutputStream objectData;
    private boolean overwrite;
    private long ttl;

    public ZOSObject(long id, String key, String version, ZOSBucket bucket) {
        this.id = id;
        this.key = key;
        this.version = version;
        this.bucket = bucket;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getVersion() {
        return version;
    }

    public ZOSBucket getBucket() {
        return bucket;
    }

    public String getObjectUserMetadata() {
        return objectUserMetadata;
    }

    public void setObjectUserMetadata(String objectUserMetadata) {
        this.objectUserMetadata = objectUserMetadata;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public void setContentLength(Long contentLength) {
        this.contentLength = contentLength;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }

    public void setObjectContent(InputStream objectContent) {
        this.objectContent = objectContent;
    }

    public OutputStream getObjectData() {
        return objectData;
    }

    public void setObjectData(OutputStream objectData) {
        this.objectData = objectData;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    @Override
    public String toString() {
        return "ZOSObject{id=" + id + ", key=" + key + ", version=" + version + ", bucket="
                + (bucket != null ? bucket.getName() : null) + ", contentLength=" + contentLength + '}';
    }
}
