/*
 * Stand-in for the object-store SDK's delete bucket CORS request.
 */
package com.zoho.zos.sdk.application.request;

public class DeleteBucketCorsParams {

    private final String bucketName;

    private DeleteBucketCorsParams(Builder builder) {
        this.bucketName = builder.bucketName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String bucketName() {
        return bucketName;
    }

    public static class Builder {
        private String bucketName;

        public Builder bucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public DeleteBucketCorsParams build() {
            return new DeleteBucketCorsParams(this);
        }
    }
}
