/*
 * Shows that with a configuration lacking the object-store service name, each bucket name lookup
 * or mapping fails with ZCLException.
 */
package com.zoho.commons.file.stratus;

import static org.junit.Assert.assertThrows;

import com.zoho.commons.exception.ZCLException;

import java.nio.file.Files;

import org.junit.Test;

/** Without a service name in the host's configuration every bucket name is refused with ZCLException. */
public class StratusServiceNameTest {

    @Test
    public void missingServiceNameIsRefused() throws Exception {
        StratusTestSupport.setUp();
        // A fresh empty directory holds no conf/configuration.properties, so no service name can
        // be read once app.home points there.
        System.setProperty("app.home", Files.createTempDirectory("zcl-no-stratus").toString());
        assertThrows(ZCLException.class, () -> StratusAccessApi.getBucket("docs"));
        assertThrows(ZCLException.class, () -> StratusUtil.getModifiedBucketName("docs"));
        // The reverse mapping is refused too, even for a name in the "files-7-" form.
        assertThrows(ZCLException.class, () -> StratusUtil.getOriginalBucketName("files-7-docs"));
    }
}
