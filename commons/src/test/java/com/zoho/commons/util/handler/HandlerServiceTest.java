/*
 * Checks the registration rules. ServiceInfoHolder takes one supplier, answers from it and rejects
 * a second with ZCLException. HandlerService.register returns true the first time a type is
 * registered, throws on a second registration and keeps the first instance. Once
 * SASDataSource.SAS_SERVICE_STARTED is set, registration throws and the lookup yields null.
 */
package com.zoho.commons.util.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.adventnet.sas.ds.SASDataSource;
import com.zoho.commons.ServiceInfoSupplier;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.ServiceInfoHolder;

import org.junit.Test;

/** The app's service info supplier and handlers, registered before the server has started. */
public class HandlerServiceTest {

    /**
     * Only the dataspace name differs between instances, so the assertions can tell which supplier
     * is answering.
     */
    static class Supplier implements ServiceInfoSupplier {
        final String dataspace;
        Supplier(String dataspace) { this.dataspace = dataspace; }
        @Override public String getIdForStratusBucketName() { return "bucket7"; }
        @Override public String getDataspaceName() { return dataspace; }
        @Override public String getZQTopicForProducingZLQueryLog() { return "zlquery"; }
    }

    @Test
    public void registersOnceAndOnlyBeforeServerStart() {
        Supplier first = new Supplier("sales");
        ServiceInfoHolder.registerSupplier(first);
        assertEquals("sales", ServiceInfoHolder.getDataspaceName());
        assertEquals("bucket7", ServiceInfoHolder.getIdForStratusBucketName());
        try {
            ServiceInfoHolder.registerSupplier(new Supplier("other"));
            fail();
        } catch (ZCLException expected) {
        }

        // The same supplier registers here for the first time, so
        // ServiceInfoHolder.registerSupplier did not count as a HandlerService registration for
        // this type.
        assertEquals(true, HandlerService.register(ServiceInfoSupplier.class, first));
        try {
            HandlerService.register(ServiceInfoSupplier.class, new Supplier("other"));
            fail();
        } catch (ZCLException expected) {
        }
        // A refused duplicate leaves the first handler in place.
        assertSame(first, HandlerService.getHandlerInstance(ServiceInfoSupplier.class, false));

        // The flag is a static field, so it stays set for every later call in this JVM, including
        // other tests.
        SASDataSource.SAS_SERVICE_STARTED = true;
        try {
            HandlerService.register(Handles.class, first);
            fail();
        } catch (ZCLException expected) {
        }
        // The refused registration left no instance behind for Handles.
        assertEquals(null, HandlerService.getHandlerInstance(Handles.class, true));
    }
}
