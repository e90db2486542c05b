/*
 * Stand-in for the object-store SDK's bucket CORS rule (built by users through builder()).
 */
package com.zoho.zos.sdk.application.pojo.cors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CorsRule {

    private final List<String> allowedOrigins;
    private final List<String> allowedMethods;
    private final List<String> allowedHeaders;
    private final Integer maxAgeSeconds;

    private CorsRule(Builder builder) {
        this.allowedOrigins = Collections.unmodifiableList(new ArrayList<>(builder.allowedOrigins));
        this.allowedMethods = Collections.unmodifiableList(new ArrayList<>(builder.allowedMethods));
        this.allowedHeaders = Collections.unmodifiableList(new ArrayList<>(builder.allowedHeaders));
        this.maxAgeSeconds = builder.maxAgeSeconds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> allowedOrigins() {
        return allowedOrigins;
    }

    public List<String> allowedMethods() {
        return allowedMethods;
    }

    public List<String> allowedHeaders() {
        return allowedHeaders;
    }

    public Integer maxAgeSeconds() {
        return maxAgeSeconds;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CorsRule)) {
            return false;
        }
        CorsRule other = (CorsRule) o;
        return allowedOrigins.equals(other.allowedOrigins) && allowedMethods.equals(other.allowedMethods)
                && allowedHeaders.equals(other.allowedHeaders) && Objects.equals(maxAgeSeconds, other.maxAgeSeconds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(allowedOrigins, allowedMethods, allowedHeaders, maxAgeSeconds);
    }

    @Override
    public String toString() {
        return "CorsRule{origins=" + allowedOrigins + ", methods=" + allowedMethods + ", headers=" + allowedHeaders
                + ", maxAge=" + maxAgeSeconds + '}';
    }

    public static class Builder {
        private final List<String> allowedOrigins = new ArrayList<>();
        private final List<String> allowedMethods = new ArrayList<>();
        private final List<String> allowedHeaders = new ArrayList<>();
        private Integer maxAgeSeconds;

        public Builder addAllowedOrigin(String origin) {
            allowedOrigins.add(origin);
            return this;
        }

        public Builder addAllowedMethod(String method) {
            allowedMethods.add(method);
            return this;
        }

        public Builder addAllowedHeader(String header) {
            allowedHeaders.add(header);
            return this;
        }

        public Builder maxAgeSeconds(Integer maxAgeSeconds) {
            this.maxAgeSeconds = maxAgeSeconds;
            return this;
        }

        public CorsRule build() {
            return new CorsRule(this);
        }
    }
}
