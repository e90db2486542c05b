/*
 * Stand-in for the object-store SDK's bucket entity.
 */
package com.zoho.zos.commons.entity.bucket;

public class ZOSBucket {

    private final String name;
    private final Boolean versioned;
    private final Boolean defaultEncryptionEnabled;
    private final String dataspaceId;
    private final Long owner;

    public ZOSBucket(String name, Boolean versioned, Boolean defaultEncryptionEnabled, String dataspaceId, Long owner) {
        this.name = name;
        this.versioned = versioned;
        this.defaultEncryptionEnabled = defaultEncryptionEnabled;
        this.dataspaceId = dataspaceId;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public Boolean isVersioned() {
        return versioned;
    }

    public Boolean isDefaultEncryptionEnabled() {
        return defaultEncryptionEnabled;
    }

    public String getDataspaceId() {
        return dataspaceId;
    }

    public Long getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return "ZOSBucket{name=" + name + ", versioned=" + versioned + ", defaultEncryption=" + defaultEncryptionEnabled
                + ", dataspaceId=" + dataspaceId + ", owner=" + owner + '}';
    }
}
