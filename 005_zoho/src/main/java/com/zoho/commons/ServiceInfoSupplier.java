package com.zoho.commons;

import com.zoho.commons.util.handler.Handles;

public interface ServiceInfoSupplier extends Handles {

  /**
   * Returns the id that goes into the Stratus bucket name.
   */
  String getIdForStratusBucketName();

  String getDataspaceName();

  /**
   * Returns the queue topic the log-query records are produced to.
   */
  String getZQTopicForProducingZLQueryLog();
}
