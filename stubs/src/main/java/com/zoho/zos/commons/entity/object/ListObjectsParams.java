/*
 * Stand-in for the object-store SDK's paged listing request.
 */
package com.zoho.zos.commons.entity.object;

public class ListObjectsParams {

    private final String bucketName;
    private final String prefix;
    private final boolean ascendingSort;
    private final boolean retrieveMetadata;
    private final int numberOfKeys;
    private final int startAt;
    private final String continuationToken;

    private ListObjectsParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.prefix = builder.prefix;
        this.ascendingSort = builder.ascendingSort;
        this.retrieveMetadata = builder.retrieveMetadata;
        this.numberOfKeys = builder.numberOfKeys;
        this.startAt = builder.startAt;
        this.continuationToken = builder.continuationToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isAscendingSort() {
        return ascendingSort;
    }

    public int getNumberOfKeys() {
        return numberOfKeys;
    }

    public int getStartAt() {
        return startAt;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public static class Builder {
        private String bucketName;
        private String prefix;
        private boolean ascendingSort = true;
        private boolean retrieveMetadata;
        private int numberOfKeys = 1000;
        private int startAt;
        private String continuationToken;

        public Builder withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder withPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder isAscendingSort(boolean ascendingSort) {
            this.ascendingSort = ascendingSort;
            return this;
        }

        public Builder setRetrieveMetadata(boolean retrieveMetadata) {
            this.retrieveMetadata = retrieveMetadata;
            return this;
        }

        public Builder setNumberOfKeys(int numberOfKeys) {
            this.numberOfKeys = numberOfKeys;
            return this;
        }

        public Builder setStartAt(int startAt) {
            this.startAt = startAt;
            return this;
        }

        public Builder withContinuationToken(String continuationToken) {
            this.continuationToken = continuationToken;
            return this;
        }

        public ListObjectsParams build() {
            return new ListObjectsParams(this);
        }
    }
}
