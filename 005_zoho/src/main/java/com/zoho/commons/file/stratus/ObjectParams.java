package com.zoho.commons.file.stratus;

/**
 * An interface representing additional parameters to be used while creating a Stratus object.
 */
public interface ObjectParams {
  /**
   * @return an instance of ObjectParams
   */
  static ObjectParams instance(){
    // The returned instance has no wrapped object and no key. The key is set later through the
    // package-private setKey before getAsJson.
    return new ObjectImpl();
  }

  /**
   * Sets whether the object may be overwritten.
   *
   * @param overwriteExisting if true, the object may be overwritten.
   * @return this ObjectParams instance.
   */
  ObjectParams setOverwriteExisting(boolean overwriteExisting);

  /**
   * Sets the time to live (ttl) for the object in seconds.
   *
   * @param ttlInSeconds the object's time to live in seconds.
   * @return this ObjectParams instance.
   */
  ObjectParams setTTL(long ttlInSeconds);

  /**
   * Adds additional metadata to the object.
   *
   * @param metaData the object's additional metadata.
   * @return this ObjectParams instance.
   */
  ObjectParams addAdditionalMetaData(String metaData);
}
