package com.zoho.commons.methodmonitor.client.insights;

/**
 * Immutable data class containing request metadata for insights processing.
 * This class provides information needed by insight collectors to
 * generate context-aware insights.
 * 
 * <p>Instances are created using the builder pattern via {@link #builder()}.</p>
 * 
 * Example usage:
 * <pre>{@code
 * RequestInfo requestInfo = RequestInfo.builder()
 *     .isLiveRequest(true)
 *     .build();
 * }</pre>
 */
public class RequestInfo {
  /**
   * Defaults to false, so a builder with no isLiveRequest call yields a non-live request and
   * CacheableQueryCollector records nothing. It is set only in the constructor.
   */
  private boolean isLiveRequest;

  private RequestInfo(Builder builder) {
    this.isLiveRequest = builder.isLiveRequest;
  }

  public boolean isLiveRequest() {
    return isLiveRequest;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for creating {@link RequestInfo} instances.
   */
  public static class Builder {
    private boolean isLiveRequest = false;
    
    /**
     * Sets whether this is a live request or a background operation.
     * 
     * @param isLiveRequest true if this is a live request (e.g., triggered by user action),
     *                      false otherwise (e.g., background jobs, scheduled tasks)
     * @return this Builder instance for method chaining
     */
    public Builder isLiveRequest(boolean isLiveRequest) {
      this.isLiveRequest = isLiveRequest;
      return this;
    }

    /**
     * Builds and returns a new {@link RequestInfo} instance with the configured values.
     * 
     * @return a new RequestInfo instance
     */
    public RequestInfo build() {
      // Copies the builder's current value; later builder calls do not change instances already
      // built.
      return new RequestInfo(this);
    }
  }

  @Override
  public String toString() {
    return "RequestInfo{" +
                   "isLiveRequest=" + isLiveRequest +
                   '}';
  }
}
