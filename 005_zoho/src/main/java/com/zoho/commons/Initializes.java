package com.zoho.commons;

import com.zoho.commons.exception.InitializationException;

/**
 * All component static initializations that need to be executed at startup must be done in
 * {@link #initialize()}
 */
public interface Initializes {

  /**
   * Called at startup; a failure is reported as InitializationException.
   */
  void initialize() throws InitializationException;
}
