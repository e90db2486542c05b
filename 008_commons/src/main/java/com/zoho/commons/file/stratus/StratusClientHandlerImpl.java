/*
 * SDK callback handler that answers upload and download authorization and supplies encryption keys
 * for Stratus requests. Both authorize methods first make sure the shared StratusRESTApiHandler is
 * loaded. They then look up the StratusHandlerBean registered for the request's dataspace and
 * delegate to it, passing that handler and a RESTApiDetails built from the request. The key
 * callback resolves the dataspace id the same way Bucket.getObjectInfoWithContent does.
 */
package com.zoho.commons.file.stratus;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.handler.HandlerService;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.sdk.application.StratusClientHandler;
import com.zoho.zos.sdk.application.WebRequest;

import org.apache.commons.lang3.StringUtils;

public class StratusClientHandlerImpl extends StratusClientHandler {

  /**
   * Loaded lazily by checkAndInitializeHandler and shared across all requests and dataspaces.
   */
  private static StratusRESTApiHandler stratusRESTApiHandler;

  @Override
  public String getOAuthToken() {
    // Returns null, so no OAuth token is supplied to the SDK from here.
    return null;
  }

  @Override
  public boolean authorizeDownload(WebRequest webRequest) {
    checkAndInitializeHandler();
    String dataspace = webRequest.getDataspace();
    if (StringUtils.isNotBlank(dataspace)) {
      try {
        // Any failure here, including a missing bean or a failed cast, is wrapped in ZCLException
        // by the catch below.
        StratusHandlerBean stratusHandlerBean = (StratusHandlerBean) BeanUtil.lookup("StratusHandlerBean", dataspace);
        return stratusHandlerBean.authorizeDownload(stratusRESTApiHandler, new RESTApiDetails(webRequest));
      }
      catch (Exception e) {
        throw new ZCLException(e);
      }
    }
    else {
      // A blank dataspace cannot select a bean, so the request is rejected; the key, bucket and
      // extra parameter go into the message for tracing.
      throw new ZCLException(
              "Invalid dataspace :: " + dataspace + " :: " + webRequest.getRequestedKey() + " :: " +
                      webRequest.getRequestedBucket() + " :: " + webRequest.getExtraParam());
    }
  }

  @Override
  public boolean authorizeUpload(WebRequest webRequest) {
    checkAndInitializeHandler();
    String dataspace = webRequest.getDataspace();
    if (StringUtils.isNotBlank(dataspace)) {
      try {
        // Same lookup and delegation as authorizeDownload, but calling the bean's upload check.
        StratusHandlerBean stratusHandlerBean = (StratusHandlerBean) BeanUtil.lookup("StratusHandlerBean", dataspace);
        return stratusHandlerBean.authorizeUpload(stratusRESTApiHandler, new RESTApiDetails(webRequest));
      }
      catch (Exception e) {
        throw new ZCLException(e);
      }
    }
    else {
      throw new ZCLException(
              "Invalid dataspace :: " + dataspace + " :: " + webRequest.getRequestedKey() + " :: " +
                      webRequest.getRequestedBucket() + " :: " + webRequest.getExtraParam());
    }
  }

  @Override
  public Object getEncryptionDecryptionKey(WebRequest webRequest, ZOSBucket bucket, String key,
          EncryptionType encryptionType) {
    // Falls back to the current service org's zsoid when the bucket has no dataspace id, and
    // returns null when neither exists. The chosen id must be numeric, since Long.parseLong throws
    // NumberFormatException otherwise.
    String dataspaceId = bucket.getDataspaceId();
    if (StringUtils.isBlank(dataspaceId)) {
      ServiceOrg serviceOrg = IAMUtil.getCurrentServiceOrg();
      dataspaceId = serviceOrg != null ? serviceOrg.getZsoid() : null;
    }
    return dataspaceId != null ? Long.parseLong(dataspaceId) : null;
  }

  private static void checkAndInitializeHandler() {
    // Looks up the handler only while the field is null, so later calls reuse the first non-null
    // instance.
    if (stratusRESTApiHandler == null) {
      stratusRESTApiHandler = HandlerService.getHandlerInstance(StratusRESTApiHandler.class, false);
    }
  }
}
