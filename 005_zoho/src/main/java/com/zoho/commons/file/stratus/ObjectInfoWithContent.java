package com.zoho.commons.file.stratus;

import java.io.InputStream;

/**
 * Represents an object with content, providing access to information and the content stream.
 */
public interface ObjectInfoWithContent extends ObjectInfo {

  /**
   * Returns the input stream of the object's content.
   *
   * @return the input stream of the object's content
   */
  InputStream getContentStream();
}
