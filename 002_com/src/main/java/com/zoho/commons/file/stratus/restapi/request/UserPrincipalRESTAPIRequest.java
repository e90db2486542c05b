/*
 * Request subtype for user principals; getUser can fail with IAMException.
 */
package com.zoho.commons.file.stratus.restapi.request;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;

public interface UserPrincipalRESTAPIRequest extends RESTAPIRequest {

  User getUser() throws IAMException;

}
