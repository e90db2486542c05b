/*
 * Read-only view of an incoming storage web request, passing through its headers, key, version,
 * extra parameter and anonymity flag. Bucket name and user are computed on first use and cached in
 * fields, so later calls skip the work.
 */
package com.zoho.commons.file.stratus;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.zoho.zos.sdk.application.WebRequest;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RESTApiDetails {

    private static final Logger LOGGER = Logger.getLogger(RESTApiDetails.class.getName());
    private final WebRequest encapsulatingWebRequest;
    private String requestedBucketName;
    private User iamUser;

    RESTApiDetails(WebRequest encapsulatingWebRequest) {
        this.encapsulatingWebRequest = encapsulatingWebRequest;
    }

    public Map<String, List<String>> getHeaders() {
        return encapsulatingWebRequest.getHeaders();
    }

    public String getRequestedBucketName() {
        if (requestedBucketName == null) {
            final String modifiedBucketName = encapsulatingWebRequest.getRequestedBucket();
            // replaceFirst treats its first argument as a regex and removes its first match: with
            // prefix "p", "p-docs" becomes "docs"; a name without the prefix stays unchanged.
            requestedBucketName = modifiedBucketName.replaceFirst(StratusUtil.getBucketNamePrefix() + "-", "");
        }
        return requestedBucketName;
    }

    public String getRequestedObjectKey() {
        return encapsulatingWebRequest.getRequestedKey();
    }

    public String getRequestedObjectKeyVersionId() {
        return encapsulatingWebRequest.getRequestedKeyVersion();
    }

    public String getExtraParam() {
        return encapsulatingWebRequest.getExtraParam();
    }

    public boolean isAnonymousRequest() {
        return encapsulatingWebRequest.isAnonymousRequest();
    }

    public User getUser() {
        /*
        fallback logic
        when the request carries no user, it is looked up through the IAM API by ZUID
         */
        if(iamUser == null) {
            final User user = encapsulatingWebRequest.getUser();
            if(user != null) {
                iamUser = user;
            }
            else if(encapsulatingWebRequest.getZuid() != null) {
                try {
                    iamUser = IAMProxy.getInstance().getUserAPI().getUserFromZUID(encapsulatingWebRequest.getZuid());
                }
                catch (IAMException e) {
                    // On failure the error is logged and null returned; since nothing is cached,
                    // the next call tries the lookup again.
                    LOGGER.log(Level.SEVERE, "[ZCL-StratusAccessApi] IAMException :: " + e.getMessage(), e);
                    iamUser = null;
                }
            }
        }
        return iamUser;
    }
}
