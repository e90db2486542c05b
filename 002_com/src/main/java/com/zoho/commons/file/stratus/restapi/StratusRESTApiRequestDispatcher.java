/*
 * Routes the authorization check for a REST storage request to a configured handler. One
 * dispatcher, built through SingletonEncapsulate on the first getInstance call, holds the
 * StratusRestApiRequestHandler obtained from HandlerService. Each public overload reads the
 * request's operation type and sends one of eight operation types to a private helper. The helper
 * casts the generic SDK Resource to the SDK subtype that the operation carries, wraps it in the
 * matching module resource type through its Impl.wrap, and returns whatever the handler's
 * authorize method yields. User and anonymous principals follow parallel paths, and operation
 * types that are not listed yield null.
 */
package com.zoho.commons.file.stratus.restapi;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;
import com.zoho.commons.file.stratus.restapi.handler.StratusRestApiRequestHandler;
import com.zoho.commons.file.stratus.restapi.request.AnonymousPrincipalRESTApiRequest;
import com.zoho.commons.file.stratus.restapi.request.UserPrincipalRESTAPIRequest;
import com.zoho.commons.file.stratus.restapi.resource.BucketResource;
import com.zoho.commons.file.stratus.restapi.resource.ContainerResource;
import com.zoho.commons.file.stratus.restapi.resource.ElementResource;
import com.zoho.commons.file.stratus.restapi.resource.ObjectResource;
import com.zoho.commons.file.stratus.restapi.resource.ZipObjectsResource;
import com.zoho.commons.util.handler.HandlerService;
import com.zoho.zos.sdk.application.rest.AuthorizationResult;
import com.zoho.zos.sdk.application.rest.OperationType;
import com.zoho.zos.sdk.application.rest.resources.Resource;

import zoho.internal.commons.file.startus.restapi.resource.BucketResourceImpl;
import zoho.internal.commons.file.startus.restapi.resource.ContainerResourceImpl;
import zoho.internal.commons.file.startus.restapi.resource.ElementResourceImpl;
import zoho.internal.commons.file.startus.restapi.resource.ObjectResourceImpl;
import zoho.internal.commons.file.startus.restapi.resource.ZipObjectsResourceImpl;

public class StratusRESTApiRequestDispatcher implements Singleton {
	/**
	 * Holder for the single dispatcher; getInstance hands it the constructing supplier.
	 */
	private static final SingletonEncapsulate<StratusRESTApiRequestDispatcher> REST_API_REQUEST_DISPATCHER_SINGLETON_ENCAPSULATE = SingletonEncapsulate.newInstance();
	
	/**
	 * Fixed at construction, so every request routed through this dispatcher reaches the same
	 * handler instance.
	 */
	private final StratusRestApiRequestHandler stratusRestApiRequestHandler;
	
	/**
	 * The supplier resolves the handler through HandlerService.getHandlerInstance and passes it to
	 * the private constructor; initializeIfNotAndGet decides whether that supplier runs or an
	 * existing dispatcher is returned.
	 */
	public static StratusRESTApiRequestDispatcher getInstance() {
		return REST_API_REQUEST_DISPATCHER_SINGLETON_ENCAPSULATE.initializeIfNotAndGet(() -> new StratusRESTApiRequestDispatcher(HandlerService.getHandlerInstance(StratusRestApiRequestHandler.class,false)));
	}
	
	/**
	 * Private, so getInstance is the only path to an instance.
	 */
	private StratusRESTApiRequestDispatcher(StratusRestApiRequestHandler stratusRestApiRequestHandler) {
		this.stratusRestApiRequestHandler = stratusRestApiRequestHandler;
	}
	
	/**
	 * The switch maps each operation type to its helper, for example ZIP_OBJECTS goes to
	 * handleZipObjects, then ZipObjectsResourceImpl.wrap, then authorizeZipObjects. A null
	 * operation type makes the enum switch throw NullPointerException, and any type outside the
	 * eight cases returns null.
	 */
	public AuthorizationResult authorizeRESTApiRequest(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, Resource resource) {
		OperationType operationType = userPrincipalRESTAPIRequest.getOperationType();

		switch (operationType) {
			case HEAD_OBJECT:
				return handleHeadObject(userPrincipalRESTAPIRequest, resource);
			case GET_OBJECT:
				return handleGetObject(userPrincipalRESTAPIRequest, resource);
			case PUT_OBJECT:
				return handlePutObject(userPrincipalRESTAPIRequest, resource);
			case HEAD_BUCKET:
				return handleHeadBucket(userPrincipalRESTAPIRequest, resource);
			case ADD_ELEMENT:
				return handleAddElement(userPrincipalRESTAPIRequest, resource);
			case GET_ELEMENT:
				return handleGetElement(userPrincipalRESTAPIRequest, resource);
			case GET_CONTAINER:
				return handleGetContainer(userPrincipalRESTAPIRequest,resource);
			case ZIP_OBJECTS:
				return handleZipObjects(userPrincipalRESTAPIRequest,resource);
			default:
				return null;
		}
	}
	
	/**
	 * Mirrors the user overload case for case; passing the anonymous request type lets the
	 * handler's own overloads tell the two principals apart.
	 */
	public AuthorizationResult authorizeRESTApiRequest(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, Resource resource) {
		OperationType operationType = anonymousPrincipalRESTApiRequest.getOperationType();

		switch (operationType) {
			case HEAD_OBJECT:
				return handleHeadObject(anonymousPrincipalRESTApiRequest, resource);
			case GET_OBJECT:
				return handleGetObject(anonymousPrincipalRESTApiRequest, resource);
			case PUT_OBJECT:
				return handlePutObject(anonymousPrincipalRESTApiRequest, resource);
			case HEAD_BUCKET:
				return handleHeadBucket(anonymousPrincipalRESTApiRequest, resource);
			case ADD_ELEMENT :
				return handleAddElement(anonymousPrincipalRESTApiRequest, resource);
			case GET_ELEMENT:
				return handleGetElement(anonymousPrincipalRESTApiRequest, resource);
			case GET_CONTAINER:
				return handleGetContainer(anonymousPrincipalRESTApiRequest,resource);
			case ZIP_OBJECTS:
				return handleZipObjects(anonymousPrincipalRESTApiRequest,resource);
			default:
				return null;
		}
	}

	// User Principal Related RESTApi Request Dispatcher Methods:
	private AuthorizationResult handleHeadObject(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, Resource resource) {
		// HEAD_OBJECT requires the SDK ObjectResource; any other Resource subtype throws
		// ClassCastException here, before the handler is consulted.
		ObjectResource objectResource = ObjectResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ObjectResource)resource);
		return stratusRestApiRequestHandler.authorizeHeadObject(userPrincipalRESTAPIRequest, objectResource);
	}

	/**
	 * GET_OBJECT uses the same ObjectResource wrapping as HEAD and PUT, so any difference in
	 * outcome comes only from the handler method called.
	 */
	private AuthorizationResult handleGetObject(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, Resource resource) {
		ObjectResource objectResource = ObjectResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ObjectResource)resource);
		return stratusRestApiRequestHandler.authorizeGetObject(userPrincipalRESTAPIRequest, objectResource);
	}

	/**
	 * PUT_OBJECT uses the same object wrapping and passes it to authorizePutObject with the user
	 * request.
	 */
	private AuthorizationResult handlePutObject(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, Resource resource) {
		ObjectResource objectResource = ObjectResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ObjectResource)resource);
		return stratusRestApiRequestHandler.authorizePutObject(userPrincipalRESTAPIRequest, objectResource);
	}

	/**
	 * The only bucket-level case: the resource must be the SDK BucketResource, which is wrapped
	 * through BucketResourceImpl.
	 */
	private AuthorizationResult handleHeadBucket(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, Resource resource) {
		BucketResource bucketResource = BucketResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.BucketResource)resource);
		return stratusRestApiRequestHandler.authorizeHeadBucket(userPrincipalRESTAPIRequest, bucketResource);
	}

	/**
	 * ADD_ELEMENT and GET_ELEMENT both require the SDK ElementResource and wrap it the same way.
	 */
	private AuthorizationResult handleAddElement(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, Resource resource){
		ElementResource elementResource = ElementResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ElementResource) resource);
		return stratusRestApiRequestHandler.authorizeAddElement(userPrincipalRESTAPIRequest,elementResource);
	}

	/**
	 * Same element wrapping as the add case, routed to authorizeGetElement instead.
	 */
	private AuthorizationResult handleGetElement(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, Resource resource){
		ElementResource elementResource = ElementResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ElementResource) resource);
		return stratusRestApiRequestHandler.authorizeGetElement(userPrincipalRESTAPIRequest,elementResource);
	}

	/**
	 * GET_CONTAINER needs the SDK ContainerResource; the handler receives the wrapped module
	 * ContainerResource.
	 */
	private AuthorizationResult handleGetContainer(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, Resource resource) {
		ContainerResource containerResource = ContainerResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ContainerResource) resource);
		return stratusRestApiRequestHandler.authorizeGetContainer(userPrincipalRESTAPIRequest,containerResource);
	}

	/**
	 * ZIP_OBJECTS needs the SDK ZipObjectsResource and fails the cast for any other Resource
	 * subtype.
	 */
	private AuthorizationResult handleZipObjects(UserPrincipalRESTAPIRequest userPrincipalRESTAPIRequest, Resource resource) {
		ZipObjectsResource zipObjectsResource = ZipObjectsResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ZipObjectsResource) resource);
		return stratusRestApiRequestHandler.authorizeZipObjects(userPrincipalRESTAPIRequest, zipObjectsResource);
	}



	// Anonymous Principal Related RESTApi Request Dispatcher Methods:
	private AuthorizationResult handleHeadObject(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, Resource resource) {
		// The anonymous helpers repeat the user ones' cast and wrap for each operation; only the
		// request type passed to the handler differs.
		ObjectResource objectResource = ObjectResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ObjectResource)resource);
		return stratusRestApiRequestHandler.authorizeHeadObject(anonymousPrincipalRESTApiRequest, objectResource);
	}

	/**
	 * GET_OBJECT for anonymous callers: ObjectResource cast, then authorizeGetObject with the
	 * anonymous request.
	 */
	private AuthorizationResult handleGetObject(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, Resource resource) {
		ObjectResource objectResource = ObjectResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ObjectResource)resource);
		return stratusRestApiRequestHandler.authorizeGetObject(anonymousPrincipalRESTApiRequest, objectResource);
	}

	/**
	 * PUT_OBJECT for anonymous callers reaches authorizePutObject's anonymous overload, so the
	 * handler decides what an anonymous write may do.
	 */
	private AuthorizationResult handlePutObject(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, Resource resource) {
		ObjectResource objectResource = ObjectResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ObjectResource)resource);
		return stratusRestApiRequestHandler.authorizePutObject(anonymousPrincipalRESTApiRequest, objectResource);
	}

	/**
	 * HEAD_BUCKET for anonymous callers needs the SDK BucketResource, as in the user path.
	 */
	private AuthorizationResult handleHeadBucket(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, Resource resource) {
		BucketResource bucketResource = BucketResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.BucketResource)resource);
		return stratusRestApiRequestHandler.authorizeHeadBucket(anonymousPrincipalRESTApiRequest, bucketResource);
	}

	/**
	 * ADD_ELEMENT for anonymous callers needs the SDK ElementResource.
	 */
	private AuthorizationResult handleAddElement(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, Resource resource) {
		ElementResource elementResource = ElementResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ElementResource) resource);
		return stratusRestApiRequestHandler.authorizeAddElement(anonymousPrincipalRESTApiRequest,elementResource);
	}

	/**
	 * GET_ELEMENT for anonymous callers shares the add case's wrapping.
	 */
	private AuthorizationResult handleGetElement(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, Resource resource) {
		ElementResource elementResource = ElementResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ElementResource) resource);
		return stratusRestApiRequestHandler.authorizeGetElement(anonymousPrincipalRESTApiRequest,elementResource);
	}
	/**
	 * GET_CONTAINER for anonymous callers needs the SDK ContainerResource.
	 */
	private AuthorizationResult handleGetContainer(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, Resource resource) {
		ContainerResource containerResource = ContainerResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ContainerResource) resource);
		return stratusRestApiRequestHandler.authorizeGetContainer(anonymousPrincipalRESTApiRequest,containerResource);
	}
	/**
	 * ZIP_OBJECTS for anonymous callers needs the SDK ZipObjectsResource; the handler result is
	 * returned unchanged.
	 */
	private AuthorizationResult handleZipObjects(AnonymousPrincipalRESTApiRequest anonymousPrincipalRESTApiRequest, Resource resource) {
		ZipObjectsResource zipObjectsResource =ZipObjectsResourceImpl.wrap((com.zoho.zos.sdk.application.rest.resources.ZipObjectsResource) resource);
		return stratusRestApiRequestHandler.authorizeZipObjects(anonymousPrincipalRESTApiRequest, zipObjectsResource);
	}
}
