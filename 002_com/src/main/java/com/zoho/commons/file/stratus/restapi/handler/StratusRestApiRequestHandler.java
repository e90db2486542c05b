/*
 * Defines the authorization hooks for storage REST operations, with one overload per operation for
 * anonymous-principal requests and one for user-principal requests. Every default denies with an
 * "Unsupported Operation" message, so an implementation enables an operation only by overriding
 * the matching overload; anything left alone stays denied. Object, bucket and zip checks return
 * AuthorizationResult, while element and container checks return ContainerAuthorizationResult,
 * which is why there are two shared deny constants. Java chooses an overload by the declared type
 * of the request argument, so a caller holding a plain RESTAPIRequest must narrow it to one of the
 * two subtypes before calling.
 */
package com.zoho.commons.file.stratus.restapi.handler;

import com.zoho.commons.file.stratus.restapi.request.AnonymousPrincipalRESTApiRequest;
import com.zoho.commons.file.stratus.restapi.request.UserPrincipalRESTAPIRequest;
import com.zoho.commons.file.stratus.restapi.resource.BucketResource;
import com.zoho.commons.file.stratus.restapi.resource.ContainerResource;
import com.zoho.commons.file.stratus.restapi.resource.ElementResource;
import com.zoho.commons.file.stratus.restapi.resource.ObjectResource;
import com.zoho.commons.file.stratus.restapi.resource.ZipObjectsResource;
import com.zoho.commons.util.handler.Handles;
import com.zoho.zos.sdk.application.rest.AuthorizationResult;
import com.zoho.zos.sdk.application.rest.ContainerAuthorizationResult;
import com.zoho.zos.sdk.application.rest.ResultType;

public interface StratusRestApiRequestHandler extends Handles {

  /**
   * Built once when the interface is initialized and returned by every object, bucket and zip
   * default, so all unsupported calls of that kind share one result instance.
   */
  AuthorizationResult UNSUPPORTED_DENY_RESULT = AuthorizationResult.builder().withResultType(ResultType.DENY).withErrorMessage("Unsupported Operation").build();
  /**
   * Carries the same deny outcome and message, but as the container result type that the element
   * and container defaults must return.
   */
  ContainerAuthorizationResult UNSUPPORTED_DENY_CONTAINER_RESULT = ContainerAuthorizationResult.builder().withResultType(ResultType.DENY).withErrorMessage("Unsupported Operation").build();

  /**
   * The anonymous-principal overloads begin here; overriding one of them does not affect the
   * user-principal method of the same name further down.
   */
  default AuthorizationResult authorizeHeadObject(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, ObjectResource objectResource) {
    return UNSUPPORTED_DENY_RESULT;
  }

  default AuthorizationResult authorizeGetObject(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, ObjectResource objectResource) {
    return UNSUPPORTED_DENY_RESULT;
  }

  default AuthorizationResult authorizePutObject(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, ObjectResource objectResource) {
    return UNSUPPORTED_DENY_RESULT;
  }

  default AuthorizationResult authorizeHeadBucket(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, BucketResource objectResource) {
    return UNSUPPORTED_DENY_RESULT;
  }

  default AuthorizationResult authorizeZipObjects(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, ZipObjectsResource objectResource) {
    return UNSUPPORTED_DENY_RESULT;
  }

  /**
   * From here the anonymous checks return the container result type, so their default deny comes
   * from the second constant.
   */
  default ContainerAuthorizationResult authorizeAddElement(AnonymousPrincipalRESTApiRequest userPrincipalRESTAPIRequest, ElementResource elementResource) {
    return UNSUPPORTED_DENY_CONTAINER_RESULT;
  }

  default ContainerAuthorizationResult authorizeGetElement(AnonymousPrincipalRESTApiRequest userPrincipalRESTAPIRequest, ElementResource elementResource) {
    return UNSUPPORTED_DENY_CONTAINER_RESULT;
  }

  default ContainerAuthorizationResult authorizeGetContainer(AnonymousPrincipalRESTApiRequest userPrincipalRESTAPIRequest, ContainerResource containerResource) {
    return UNSUPPORTED_DENY_CONTAINER_RESULT;
  }

  /**
   * The user-principal overloads repeat the anonymous set name for name; to allow an operation for
   * both kinds of principal, an implementation must override both overloads.
   */
  default AuthorizationResult authorizeHeadObject(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ObjectResource objectResource) {
    return UNSUPPORTED_DENY_RESULT;
  }

  default AuthorizationResult authorizeGetObject(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ObjectResource objectResource) {
    return UNSUPPORTED_DENY_RESULT;
  }

  default AuthorizationResult authorizePutObject(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ObjectResource objectResource) {
    return UNSUPPORTED_DENY_RESULT;
  }

  default AuthorizationResult authorizeHeadBucket(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, BucketResource objectResource) {
    return UNSUPPORTED_DENY_RESULT;
  }

  default AuthorizationResult authorizeZipObjects(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest,
                                                  ZipObjectsResource objectResource) {
    return UNSUPPORTED_DENY_RESULT;
  }

  default ContainerAuthorizationResult authorizeAddElement(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest,
                                                    ElementResource elementResource) {
    return UNSUPPORTED_DENY_CONTAINER_RESULT;
  }

  default ContainerAuthorizationResult authorizeGetElement(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest,
                                                                                  ElementResource elementResource) {
    return UNSUPPORTED_DENY_CONTAINER_RESULT;
  }

  default ContainerAuthorizationResult authorizeGetContainer(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ContainerResource containerResource) {
    return UNSUPPORTED_DENY_CONTAINER_RESULT;
  }
}
