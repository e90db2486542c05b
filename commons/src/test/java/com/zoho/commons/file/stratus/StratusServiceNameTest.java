package com.zoho.commons.file.stratus;

import static org.junit.Assert.assertThrows;

import com.zoho.commons.exception.ZCLException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import org.junit.Test;

/** Without a service name in the SDK's configuration every bucket name is refused with ZCLException. */
public class StratusServiceNameTest {

    @Test
    public void missingServiceNameIsRefused() {
        StratusTestSupport.setUp();
        ComponentRegistry.register(ConfigurationService.class, new ConfigurationService() {
            @Override
            public String getServiceName() {
                return null;
            }
        });
        assertThrows(ZCLException.class, () -> StratusAccessApi.getBucket("docs"));
        assertThrows(ZCLException.class, () -> StratusUtil.getModifiedBucketName("docs"));
        assertThrows(ZCLException.class, () -> StratusUtil.getOriginalBucketName("zcl-7-docs"));
    }
}
