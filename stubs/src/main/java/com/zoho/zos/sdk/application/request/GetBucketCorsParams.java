/*
 * Stand-in for the object-store SDK's get bucket CORS request.
 */
package com.zoho.zos.sdk.application.request;

public class GetBucketCorsParams {

    private final String bucketName;

    private GetBucketCorsParams(Builder builder) {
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

        public GetBucketCorsParams build() {
            return new GetBucketCorsParams(this);
        }
    }
}
