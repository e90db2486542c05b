package com.zoho.commons.file.stratus;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.zoho.zos.sdk.application.WebRequest;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class representing REST API request details.
 */
public class RESTApiDetails {

    private static final Logger LOGGER = Logger.getLogger(RESTApiDetails.class.getName());
    private final WebRequest encapsulatingWebRequest;

    private String requestedBucketName;
    private User iamUser;

    /**
     * Constructor for RESTApiDetails.
     *
     * @param encapsulatingWebRequest The WebRequest object encapsulated by this RESTApiDetails object.
     */
    RESTApiDetails(WebRequest encapsulatingWebRequest) {
        this.encapsulatingWebRequest = encapsulatingWebRequest;
    }

    /**
     * Get the headers from the encapsulated WebRequest.
     *
     * @return A map of headers.
     */
    public Map<String, List<String>> getHeaders() {
        return encapsulatingWebRequest.getHeaders();
    }

    /**
     * Gets the requested bucket name after removing the prefix.
     *
     * @return The requested bucket name.
     */
    public String getRequestedBucketName() {
        if (requestedBucketName == null)
        {
            // Cached after the first call; the prefix is stripped once.
            String modifiedBucketName = encapsulatingWebRequest.getRequestedBucket();
            // replaceFirst takes a regular expression. With prefix "svc-12", the name
            // "svc-12-docs" becomes "docs". A name without the prefix is returned unchanged.
            requestedBucketName = modifiedBucketName.replaceFirst(StratusUtil.getBucketNamePrefix() + "-", "");
        }
        return requestedBucketName;
    }

    /**
     * Gets the requested object key
     *
     * @return The requested object key.
     */
    public String getRequestedObjectKey() {
        return encapsulatingWebRequest.getRequestedKey();
    }

    /**
     * Gets the requested object version
     *
     * @return The requested object version.
     */
    public String getRequestedObjectKeyVersionId() {
        return encapsulatingWebRequest.getRequestedKeyVersion();
    }

    public String getExtraParam()
    {
        return encapsulatingWebRequest.getExtraParam();
    }

    /**
     * Checks if the request is anonymous.
     *
     * @return True if the request is anonymous, false otherwise.
     */
    public boolean isAnonymousRequest() {
        return encapsulatingWebRequest.isAnonymousRequest();
    }

    /**
     * Gets the User object associated with the request.
     *
     * @return The User object associated with the request.
     */
    public User getUser() {
        // Checks the request's own user first and asks IAM by ZUID only when that is null.
        if (iamUser == null) {
            User user = encapsulatingWebRequest.getUser();
            if (user != null) {
                iamUser = user;
            } else {
                try {
                    iamUser = IAMProxy.getInstance().getUserAPI().getUserFromZUID(encapsulatingWebRequest.getZuid());
                } catch (IAMException e) {
                    // An IAM failure is logged and yields null. Since the cache stays null, the
                    // next call queries IAM again.
                    LOGGER.log(Level.SEVERE, "[ZCL-StratusAccessApi] IAMException :: " + e.getMessage(), e);
                    iamUser = null;
                }
            }
        }
        return iamUser;
    }
}
