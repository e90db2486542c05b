/*
 * Sets the default authorization answer for REST calls on stored objects, buckets, zipped object
 * sets, container elements and containers. It covers each of three caller kinds: anonymous, user
 * and service principals. All 24 default methods deny with an "Unsupported Operation" message, so
 * an implementer overrides only the combinations it wants to allow and every other one stays
 * denied. The object, bucket and zip checks return an AuthorizationResult, while the element and
 * container checks return a ContainerAuthorizationResult. Java picks the overload from the
 * compile-time type of the request argument, not from its runtime class.
 */
package com.zoho.commons.file.stratus.restapi.handler;

import com.zoho.commons.file.stratus.restapi.request.AnonymousPrincipalRESTApiRequest;
import com.zoho.commons.file.stratus.restapi.request.UserPrincipalRESTAPIRequest;
import com.zoho.commons.file.stratus.restapi.request.ZServicePrincipalRESTAPIRequest;
import com.zoho.commons.file.stratus.restapi.resource.BucketResource;
import com.zoho.commons.file.stratus.restapi.resource.ContainerResource;
import com.zoho.commons.file.stratus.restapi.resource.ElementResource;
import com.zoho.commons.file.stratus.restapi.resource.ObjectResource;
import com.zoho.commons.file.stratus.restapi.resource.ZipObjectsResource;
import com.zoho.commons.util.handler.Handles;
import com.zoho.zos.sdk.application.rest.AuthorizationResult;
import com.zoho.zos.sdk.application.rest.ContainerAuthorizationResult;
import com.zoho.zos.sdk.application.rest.ResultType;

/**
 * Every default method is one of eight operations repeated for each of the three principal request
 * types. Adding an operation means adding three overloads to keep the set complete.
 */
public interface StratusRestApiRequestHandler extends Handles
	{
		/**
		 * Interface fields are implicitly public static final, so this one result is built once
		 * when the interface is initialised and handed back by every object, bucket and zip
		 * default.
		 */
		AuthorizationResult UNSUPPORTED_DENY_RESULT = AuthorizationResult.builder().withResultType(ResultType.DENY).withErrorMessage("Unsupported Operation").build();
		/**
		 * Shared denial for the element and container checks, which need the container-specific
		 * result type instead of a plain AuthorizationResult.
		 */
		ContainerAuthorizationResult UNSUPPORTED_DENY_CONTAINER_RESULT = ContainerAuthorizationResult.builder().withResultType(ResultType.DENY).withErrorMessage("Unsupported Operation").build();

		/**
		 * Anonymous-principal overloads. An implementer that leaves any of these eight alone
		 * denies every unauthenticated caller for that operation.
		 */
		default AuthorizationResult authorizeHeadObject(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, ObjectResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizeGetObject(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, ObjectResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizePutObject(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, ObjectResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizeHeadBucket(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, BucketResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizeZipObjects(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, ZipObjectsResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		/**
		 * The parameter is named for a user request but is typed as an anonymous request. Overload
		 * selection follows the type, so this is the anonymous variant.
		 */
		default ContainerAuthorizationResult authorizeAddElement(AnonymousPrincipalRESTApiRequest userPrincipalRESTAPIRequest, ElementResource elementResource)
		{
			return UNSUPPORTED_DENY_CONTAINER_RESULT;
		}

		default ContainerAuthorizationResult authorizeGetElement(AnonymousPrincipalRESTApiRequest userPrincipalRESTAPIRequest, ElementResource elementResource)
		{
			return UNSUPPORTED_DENY_CONTAINER_RESULT;
		}

		default ContainerAuthorizationResult authorizeGetContainer(AnonymousPrincipalRESTApiRequest userPrincipalRESTAPIRequest, ContainerResource containerResource)
		{
			return UNSUPPORTED_DENY_CONTAINER_RESULT;
		}

		/**
		 * User-principal overloads, chosen when the argument's static type is
		 * UserPrincipalRESTAPIRequest.
		 */
		default AuthorizationResult authorizeHeadObject(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ObjectResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizeGetObject(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ObjectResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizePutObject(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ObjectResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizeHeadBucket(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, BucketResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizeZipObjects(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ZipObjectsResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default ContainerAuthorizationResult authorizeAddElement(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ElementResource elementResource)
		{
			return UNSUPPORTED_DENY_CONTAINER_RESULT;
		}

		default ContainerAuthorizationResult authorizeGetElement(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ElementResource elementResource)
		{
			return UNSUPPORTED_DENY_CONTAINER_RESULT;
		}

		default ContainerAuthorizationResult authorizeGetContainer(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, ContainerResource containerResource)
		{
			return UNSUPPORTED_DENY_CONTAINER_RESULT;
		}

		/**
		 * Service-principal overloads. Implementers can read the calling service through
		 * getServiceName on the request when deciding whether to allow.
		 */
		default AuthorizationResult authorizeHeadObject(ZServicePrincipalRESTAPIRequest zServicePrincipalRESTAPIRequest, ObjectResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizeGetObject(ZServicePrincipalRESTAPIRequest zServicePrincipalRESTAPIRequest, ObjectResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizePutObject(ZServicePrincipalRESTAPIRequest zServicePrincipalRESTAPIRequestt, ObjectResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizeHeadBucket(ZServicePrincipalRESTAPIRequest zServicePrincipalRESTAPIRequest, BucketResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default AuthorizationResult authorizeZipObjects(ZServicePrincipalRESTAPIRequest zServicePrincipalRESTAPIRequest, ZipObjectsResource objectResource)
		{
			return UNSUPPORTED_DENY_RESULT;
		}

		default ContainerAuthorizationResult authorizeAddElement(ZServicePrincipalRESTAPIRequest zServicePrincipalRESTAPIRequest, ElementResource elementResource)
		{
			return UNSUPPORTED_DENY_CONTAINER_RESULT;
		}

		default ContainerAuthorizationResult authorizeGetElement(ZServicePrincipalRESTAPIRequest zServicePrincipalRESTAPIRequest, ElementResource elementResource)
		{
			return UNSUPPORTED_DENY_CONTAINER_RESULT;
		}

		default ContainerAuthorizationResult authorizeGetContainer(ZServicePrincipalRESTAPIRequest zServicePrincipalRESTAPIRequest, ContainerResource containerResource)
		{
			return UNSUPPORTED_DENY_CONTAINER_RESULT;
		}
	}
