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

/**
 * StratusClientHandlerImpl class extends StratusClientHandler to provide specific implementations for authorization and handling of OAuth tokens.
 */
public class StratusClientHandlerImpl extends StratusClientHandler {
  /**
   * Static and resolved lazily on first authorization, then shared by every instance of this
   * handler.
   */
  private static StratusRESTApiHandler stratusRESTApiHandler;

  /**
   * Retrieves the OAuth token for authorization.
   *
   * @return always null
   */
  @Override
  public String getOAuthToken() {
    return null;
  }

  /**
   * Authorizes the download request based on the provided {@link WebRequest}.
   *
   * @param webRequest The {@link WebRequest} containing authorization information.
   * @return True if authorized, false otherwise.
   */
  @Override
  public boolean authorizeDownload(WebRequest webRequest) {
    checkAndInitializeHandler();
    String dataspaceName = webRequest.getDataspace();
    if (StringUtils.isNotBlank(dataspaceName)) {
      try {
        // The bean is looked up per dataspace on every call. Any exception, including one thrown
        // by the bean or handler, surfaces as ZCLException.
        StratusHandlerBean stratusHandlerBean = (StratusHandlerBean) BeanUtil.lookup("StratusHandlerBean", dataspaceName);
        return stratusHandlerBean.authorizeDownload(stratusRESTApiHandler, new RESTApiDetails(webRequest));
      } catch (Exception e) {
        throw new ZCLException(e);
      }
    }
    // A blank dataspace throws instead of returning false. The message carries key, bucket and
    // extra parameter for tracing.
    throw new ZCLException("Invalid dataspace :: " + dataspaceName + " :: " + webRequest.getRequestedKey() + " :: " + webRequest.getRequestedBucket() + " :: " + webRequest.getExtraParam());
  }

  /**
   * Authorizes the upload request based on the provided {@link WebRequest}.
   *
   * @param webRequest The {@link WebRequest} containing authorization information.
   * @return True if authorized, false otherwise.
   */
  @Override
  public boolean authorizeUpload(WebRequest webRequest) {
    checkAndInitializeHandler();
    String dataspaceName = webRequest.getDataspace();
    if (StringUtils.isNotBlank(dataspaceName)) {
      try {
        StratusHandlerBean stratusHandlerBean = (StratusHandlerBean) BeanUtil.lookup("StratusHandlerBean", dataspaceName);
        return stratusHandlerBean.authorizeUpload(stratusRESTApiHandler, new RESTApiDetails(webRequest));
      } catch (Exception e) {
        throw new ZCLException(e);
      }
    }
    // Same as downloads: a blank dataspace throws instead of returning false.
    throw new ZCLException("Invalid dataspace :: " + dataspaceName + " :: " + webRequest.getRequestedKey() + " :: " + webRequest.getRequestedBucket() + " :: " + webRequest.getExtraParam());
  }

  /**
   * Retrieves the encryption/decryption key for the given parameters.
   *
   * @param webRequest     The {@link WebRequest} containing authorization information.
   * @param zosBucket      The {@link ZOSBucket} involved.
   * @param keyName        The name of the key.
   * @param encryptionType The type of encryption.
   * @return The encryption/decryption key (Long) for the given parameters.
   */
  @Override
  public Object getEncryptionDecryptionKey(WebRequest webRequest, ZOSBucket zosBucket, String keyName, EncryptionType encryptionType) {
    String dataspaceId = zosBucket.getDataspaceId();
    // Falls back to the current service org's zsoid when the bucket has no dataspace ID.
    if (StringUtils.isBlank(dataspaceId)) {
      ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
      dataspaceId = currentServiceOrg != null ? currentServiceOrg.getZsoid() : null;
    }
    // Returns null when neither source gives an ID. A non-numeric ID throws NumberFormatException.
    return dataspaceId != null ? Long.parseLong(dataspaceId) : null;
  }

  /**
   * Checks if the StratusRESTApiHandler is initialized, and initializes it if not.
   */
  private void checkAndInitializeHandler() {
    if (stratusRESTApiHandler == null)
    {
      stratusRESTApiHandler = (StratusRESTApiHandler) HandlerService.getHandlerInstance(StratusRESTApiHandler.class, false);
    }
  }
}
