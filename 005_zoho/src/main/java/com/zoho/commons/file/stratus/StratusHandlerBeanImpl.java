package com.zoho.commons.file.stratus;

/**
 * StratusHandlerBeanImpl is an implementation of the StratusHandlerBean interface. This class provides
 * methods to authorize download and upload actions based on the provided StratusRESTApiHandler and
 * RESTApiDetails.
 */
public class StratusHandlerBeanImpl implements StratusHandlerBean {

  /**
   * Check if the download request is authorized.
   *
   * @param stratusRESTApiHandler The StratusRESTApiHandler instance.
   * @param restApiDetails  Details of the REST API request.
   * @return True if the download request is authorized, false otherwise.
   */
  @Override
  public boolean authorizeDownload(StratusRESTApiHandler stratusRESTApiHandler, RESTApiDetails restApiDetails)
  {
    // Passes the decision straight to the handler, so the result is exactly the handler's answer.
    return stratusRESTApiHandler.authorizeDownload(restApiDetails);
  }

  /**
   * Check if the upload request is authorized.
   *
   * @param stratusRESTApiHandler The StratusRESTApiHandler instance.
   * @param restApiDetails  Details of the REST API request.
   * @return True if the upload request is authorized, false otherwise.
   */
  @Override
  public boolean authorizeUpload(StratusRESTApiHandler stratusRESTApiHandler, RESTApiDetails restApiDetails)
  {
    // Same as authorizeDownload: the result is the handler's answer unchanged.
    return stratusRESTApiHandler.authorizeUpload(restApiDetails);
  }
}
