package com.zoho.commons.file.stratus;

/**
 * StratusHandlerBean interface defines methods for handling authorization and access control
 * in StratusRESTApiHandler. Implementations of this interface are responsible for
 * determining whether a request is authorized for download and upload based on the provided details.
 */
public interface StratusHandlerBean {

  /**
   * Check if the request is authorized for download.
   *
   * @param stratusRESTApiHandler The StratusRESTApiHandler instance.
   * @param restApiDetails  Details of the REST API request.
   * @return True if the request is authorized for download, false otherwise.
   */
  boolean authorizeDownload(StratusRESTApiHandler stratusRESTApiHandler, RESTApiDetails restApiDetails);

  /**
   * Check if the request is authorized for upload.
   *
   * @param stratusRESTApiHandler The StratusRESTApiHandler instance.
   * @param restApiDetails  Details of the REST API request.
   * @return True if the request is authorized for upload, false otherwise.
   */
  boolean authorizeUpload(StratusRESTApiHandler stratusRESTApiHandler, RESTApiDetails restApiDetails);

}
