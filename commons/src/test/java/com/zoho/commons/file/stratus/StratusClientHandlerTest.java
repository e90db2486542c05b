/*
 * Follows a legacy SDK callback through StratusClientHandlerImpl to the StratusRESTApiHandler
 * registered once for the class. The registered handler records each details object it receives in
 * SEEN and decides from the plain bucket name, the resolved user and the anonymous flag. The test
 * also checks how the encryption key is chosen. It comes from the bucket's dataspace when one is
 * set, otherwise from the current service org, and it is null when neither exists.
 */
package com.zoho.commons.file.stratus;

import static com.zoho.commons.file.stratus.StratusTestSupport.DATASPACE;
import static com.zoho.commons.file.stratus.StratusTestSupport.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.handler.HandlerService;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.sdk.application.WebRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Legacy SDK callbacks → "StratusHandlerBean" → the StratusRESTApiHandler the application registered. */
public class StratusClientHandlerTest {

    /**
     * The list is shared by all calls in order, so index 0 is the first authorization made in the
     * test.
     */
    private static final List<RESTApiDetails> SEEN = new ArrayList<>();

    @BeforeClass
    public static void registerHandler() {
        // Registration happens once for the class, so the user 556 and the handler stay in place
        // for every test here.
        StratusTestSupport.setUp();
        IAMProxy.getInstance().getUserAPI().addUser(new User(556L, "bob"));
        HandlerService.register(StratusRESTApiHandler.class, new StratusRESTApiHandler() {
            @Override
            public boolean authorizeDownload(RESTApiDetails details) {
                SEEN.add(details);
                // Comparing with "docs" only succeeds if the prefixed bucket name was turned back
                // into the plain name before reaching the handler.
                return "docs".equals(details.getRequestedBucketName()) && details.getUser() != null;
            }

            @Override
            public boolean authorizeUpload(RESTApiDetails details) {
                SEEN.add(details);
                return !details.isAnonymousRequest();
            }
        });
    }

    @Test
    public void authorizationAndEncryptionKey() {
        StratusClientHandlerImpl handler = new StratusClientHandlerImpl();
        WebRequest download = new WebRequest().setDataspace(DATASPACE).setRequestedBucket(PREFIX + "docs")
                .setRequestedKey("a.txt").setZuid(556L);
        assertTrue(handler.authorizeDownload(download));
        // The request carried only zuid 556, so the user was looked up through IAM and resolved to
        // "bob".
        assertEquals("bob", SEEN.get(0).getUser().getLoginName());
        assertEquals("a.txt", SEEN.get(0).getRequestedObjectKey());
        // Zuid 999 was never added to IAM, and the request yields false.
        assertFalse(handler.authorizeDownload(new WebRequest().setDataspace(DATASPACE).setRequestedBucket(PREFIX + "docs").setZuid(999L)));
        assertFalse(handler.authorizeUpload(new WebRequest().setDataspace(DATASPACE).setRequestedBucket(PREFIX + "docs").setAnonymousRequest(true)));
        // Without a dataspace the request cannot be mapped and fails with ZCLException instead of
        // returning false.
        assertThrows(ZCLException.class, () -> handler.authorizeUpload(new WebRequest().setRequestedBucket(PREFIX + "docs")));
        assertNull(handler.getOAuthToken());

        // With the bucket's dataspace "1001" set, the key is that value read as a number.
        assertEquals(1001L, handler.getEncryptionDecryptionKey(download, new ZOSBucket(PREFIX + "docs", false, true, DATASPACE, null), "a.txt", EncryptionType.values()[0]));
        ZOSBucket noDataspace = new ZOSBucket(PREFIX + "docs", false, true, null, null);
        // A bucket without a dataspace and no current service org gives no key.
        assertNull(handler.getEncryptionDecryptionKey(download, noDataspace, "a.txt", EncryptionType.values()[0]));
        IAMUtil.setCurrentServiceOrg(new ServiceOrg("77"));
        try {
            // With service org "77" set, the key falls back to 77.
            assertEquals(77L, handler.getEncryptionDecryptionKey(download, noDataspace, "a.txt", EncryptionType.values()[0]));
        } finally {
            // The org is cleared in finally so it does not carry over to other tests on the same
            // thread.
            IAMUtil.setCurrentServiceOrg(null);
        }
    }
}
