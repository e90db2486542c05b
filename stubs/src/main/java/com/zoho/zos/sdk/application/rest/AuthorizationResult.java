/*
 * Stand-in for the object-store SDK's REST authorization result.
 */
package com.zoho.zos.sdk.application.rest;

public class AuthorizationResult {

    private final ResultType resultType;
    private final String errorMessage;

    protected AuthorizationResult(Builder builder) {
        this.resultType = builder.resultType;
        this.errorMessage = builder.errorMessage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ResultType getResultType() {
        return resultType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{resultType=" + resultType + ", errorMessage=" + errorMessage + '}';
    }

    public static class Builder {
        protected ResultType resultType;
        protected String errorMessage;

        public Builder withResultType(ResultType resultType) {
            this.resultType = resultType;
            return this;
        }

        public Builder withErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public AuthorizationResult build() {
            return new AuthorizationResult(this);
        }
    }
}
