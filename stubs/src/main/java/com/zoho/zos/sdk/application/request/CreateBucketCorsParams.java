/*
 * Stand-in for the object-store SDK's create bucket CORS request.
 */
package com.zoho.zos.sdk.application.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.zoho.zos.sdk.application.pojo.cors.CorsRule;

public class CreateBucketCorsParams {

    private final String bucketName;
    private final List<CorsRule> rules;

    private CreateBucketCorsParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.rules = Collections.unmodifiableList(new ArrayList<>(builder.rules));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String bucketName() {
        return bucketName;
    }

    public List<CorsRule> rules() {
        return rules;
    }

    public static class Builder {
        private String bucketName;
        private final List<CorsRule> rules = new ArrayList<>();

        public Builder bucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder addRule(CorsRule rule) {
            rules.add(rule);
            return this;
        }

        public CreateBucketCorsParams build() {
            return new CreateBucketCorsParams(this);
        }
    }
}
