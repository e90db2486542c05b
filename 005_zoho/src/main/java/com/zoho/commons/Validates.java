package com.zoho.commons;

/**
 * Implemented by objects that can check their own state before use.
 */
public interface Validates {

  /**
   * Checks the state of this object; implementations throw on invalid state.
   */
  boolean validate();
}
