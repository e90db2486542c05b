/*
 * Stand-in for the object-store SDK's (V1) client handler that the application implements: token,
 * REST download/upload authorization and the encryption key.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;

public abstract class StratusClientHandler {

    public abstract String getOAuthToken();

    public abstract boolean authorizeDownload(WebRequest webRequest);

    public abstract boolean authorizeUpload(WebRequest webRequest);

    public abstract Object getEncryptionDecryptionKey(WebRequest webRequest, ZOSBucket zosBucket, String keyName,
            EncryptionType encryptionType);
}
