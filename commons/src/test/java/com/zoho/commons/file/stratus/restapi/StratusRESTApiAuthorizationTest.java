/*
 * Sends SDK REST web requests through StratusRESTApiAuthorizationHandlerImpl, which picks the
 * principal type and operation. It then calls the matching method of the
 * StratusRestApiRequestHandler registered for the class. AppHandler echoes what it received
 * through the error message, so the tests can check the plain bucket name, key, user and dataspace
 * it was given. Operations AppHandler does not override, and unsupported principals, come back as
 * DENY. A blank dataspace or an unknown zuid fails with ZCLException.
 */
package com.zoho.commons.file.stratus.restapi;

import static com.zoho.commons.file.stratus.StratusTestSupport.DATASPACE;
import static com.zoho.commons.file.stratus.StratusTestSupport.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.file.stratus.StratusTestSupport;
import com.zoho.commons.file.stratus.restapi.handler.StratusRestApiRequestHandler;
import com.zoho.commons.file.stratus.restapi.request.AnonymousPrincipalRESTApiRequest;
import com.zoho.commons.file.stratus.restapi.request.UserPrincipalRESTAPIRequest;
import com.zoho.commons.file.stratus.restapi.resource.BucketResource;
import com.zoho.commons.file.stratus.restapi.resource.ObjectResource;
import com.zoho.commons.util.handler.HandlerService;
import com.zoho.zos.sdk.application.rest.AuthorizationResult;
import com.zoho.zos.sdk.application.rest.OperationType;
import com.zoho.zos.sdk.application.rest.ResultType;
import com.zoho.zos.sdk.application.rest.WebRequest;
import com.zoho.zos.sdk.application.rest.principal.AnonymousPrincipal;
import com.zoho.zos.sdk.application.rest.principal.Principal;
import com.zoho.zos.sdk.application.rest.principal.UserPrincipal;
import com.zoho.zos.sdk.application.rest.principal.ZServicePrincipal;
import com.zoho.zos.sdk.application.rest.resources.Resource;

import org.junit.BeforeClass;
import org.junit.Test;

/** SDK request → authorization handler → dispatcher → the handler the application registered. */
public class StratusRESTApiAuthorizationTest {

    /** Allows user GET_OBJECT and anonymous HEAD_BUCKET; the message tells what the handler saw. */
    private static final class AppHandler implements StratusRestApiRequestHandler {
        @Override
        public AuthorizationResult authorizeGetObject(UserPrincipalRESTAPIRequest request, ObjectResource resource) {
            try {
                // Fetching the user's login name can throw IAMException, which is wrapped because
                // this method cannot throw checked exceptions.
                return allow(request.getUser().getLoginName() + "@" + resource.getBucketName() + "/" + resource.getObjectKey());
            } catch (IAMException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AuthorizationResult authorizeHeadBucket(AnonymousPrincipalRESTApiRequest request, BucketResource resource) {
            return allow(request.getDataspaceName() + ":" + resource.getBucketName());
        }

        private static AuthorizationResult allow(String seen) {
            // An ALLOW result carries its message through the error message field only so the test
            // can read back what the handler saw.
            return AuthorizationResult.builder().withResultType(ResultType.ALLOW).withErrorMessage(seen).build();
        }
    }

    @BeforeClass
    public static void registerHandler() {
        StratusTestSupport.setUp();
        // Registered once for the class, so every request in both tests reaches this AppHandler.
        HandlerService.register(StratusRestApiRequestHandler.class, new AppHandler());
        // Only zuid 556 is known to IAM; 557 is never added, and 555 comes with its user already
        // attached.
        IAMProxy.getInstance().getUserAPI().addUser(new User(556L, "bob"));
    }

    private static AuthorizationResult authorize(String dataspace, Principal principal, OperationType operation, Resource resource) {
        // A new dispatcher is built per call, so any state lives only in the registered handler
        // and IAM.
        return new StratusRESTApiAuthorizationHandlerImpl().authorizeWebRequest(new WebRequest().setDataspace(dataspace)
                .setPrincipal(principal).setOperationType(operation).setResource(resource));
    }

    private static com.zoho.zos.sdk.application.rest.resources.ObjectResource object(String key) {
        // The bucket name is given in its stored, prefixed form, as the SDK would send it.
        return new com.zoho.zos.sdk.application.rest.resources.ObjectResource(PREFIX + "docs", key, null);
    }

    @Test
    public void requestsReachTheRegisteredHandlerWithPlainBucketNames() {
        // the principal carries the user (not known to IAM here); the other only its zuid, found through IAM
        AuthorizationResult carried = authorize(DATASPACE, new UserPrincipal(555L, new User(555L, "amy")), OperationType.GET_OBJECT, object("a.txt"));
        assertEquals(ResultType.ALLOW, carried.getResultType());
        // "files-7-docs" reached the handler as "docs", so the prefix was stripped on the way.
        assertEquals("amy@docs/a.txt", carried.getErrorMessage());
        // With no user on the principal, zuid 556 was resolved through IAM to "bob".
        assertEquals("bob@docs/b.txt", authorize(DATASPACE, new UserPrincipal(556L, null), OperationType.GET_OBJECT, object("b.txt")).getErrorMessage());
        AuthorizationResult head = authorize(DATASPACE, new AnonymousPrincipal(), OperationType.HEAD_BUCKET,
                new com.zoho.zos.sdk.application.rest.resources.BucketResource(PREFIX + "docs"));
        assertEquals(ResultType.ALLOW, head.getResultType());
        // The anonymous path passes the dataspace through, giving "1001:docs".
        assertEquals(DATASPACE + ":docs", head.getErrorMessage());
    }

    @Test
    public void unsupportedRequestsAreRefused() {
        AuthorizationResult notOverridden = authorize(DATASPACE, new AnonymousPrincipal(), OperationType.PUT_OBJECT, object("a.txt"));
        // AppHandler does not override PUT_OBJECT, so the default answer is a DENY with this
        // message.
        assertEquals(ResultType.DENY, notOverridden.getResultType());
        assertEquals("Unsupported Operation", notOverridden.getErrorMessage());
        AuthorizationResult service = authorize(DATASPACE, new ZServicePrincipal("crm"), OperationType.GET_OBJECT, object("a.txt"));
        assertEquals(ResultType.DENY, service.getResultType());
        // A service principal is refused before any handler method is chosen.
        assertEquals("Unsupported Principal", service.getErrorMessage());
        // For DELETE_OBJECT the dispatcher returns null instead of a result.
        assertNull(authorize(DATASPACE, new AnonymousPrincipal(), OperationType.DELETE_OBJECT, object("a.txt")));
        assertThrows(ZCLException.class, () -> authorize(" ", new AnonymousPrincipal(), OperationType.GET_OBJECT, object("a.txt")));
        // Zuid 557 is unknown to IAM, so the user lookup fails with ZCLException instead of a
        // DENY.
        assertThrows(ZCLException.class, () -> authorize(DATASPACE, new UserPrincipal(557L, null), OperationType.GET_OBJECT, object("a.txt")));
    }
}
