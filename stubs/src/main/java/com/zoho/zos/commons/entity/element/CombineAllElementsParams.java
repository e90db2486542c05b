/*
 * Stand-in for the object-store SDK's request to merge a container version's elements into an object.
 */
package com.zoho.zos.commons.entity.element;

import java.util.function.Function;

public class CombineAllElementsParams {

    private final String containerName;
    private final String bucketName;
    private final String objectKey;
    private final boolean overwrite;
    private final Function<ZOSElement, Long> decryptionIdProvider;
    private final String containerVersion;

    private CombineAllElementsParams(Builder builder) {
        this.containerName = builder.containerName;
        this.bucketName = builder.bucketName;
        this.objectKey = builder.objectKey;
        this.overwrite = builder.overwrite;
        this.decryptionIdProvider = builder.decryptionIdProvider;
        this.containerVersion = builder.containerVersion;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getContainerName() {
        return containerName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public Function<ZOSElement, Long> getDecryptionIdProvider() {
        return decryptionIdProvider;
    }

    public String getContainerVersion() {
        return containerVersion;
    }

    public static class Builder {
        private String containerName;
        private String bucketName;
        private String objectKey;
        private boolean overwrite;
        private Function<ZOSElement, Long> decryptionIdProvider;
        private String containerVersion;

        public Builder withContainerName(String containerName) {
            this.containerName = containerName;
            return this;
        }

        public Builder withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder withObjectKey(String objectKey) {
            this.objectKey = objectKey;
            return this;
        }

        public Builder setOverwrite(boolean overwrite) {
            this.overwrite = overwrite;
            return this;
        }

        public Builder withDecryptionIdProvider(Function<ZOSElement, Long> decryptionIdProvider) {
            this.decryptionIdProvider = decryptionIdProvider;
            return this;
        }

        public Builder withContainerVersion(String containerVersion) {
            this.containerVersion = containerVersion;
            return this;
        }

        public CombineAllElementsParams build() {
            return new CombineAllElementsParams(this);
        }
    }
}
