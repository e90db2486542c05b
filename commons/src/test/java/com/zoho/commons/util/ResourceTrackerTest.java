/*
 * Switches on leak exceptions and stack capture for resources. A wrapped stream closed by
 * try-with-resources then passes checkForLeak. An unclosed ZCLOutputStream makes checkForLeak
 * throw ResourceLeakException exactly once, and closing that stream afterwards leaves nothing to
 * report.
 */
package com.zoho.commons.util;

import static org.junit.Assert.fail;

import com.zoho.commons.core.CoreTestHome;
import com.zoho.commons.exception.ResourceLeakException;
import com.zoho.commons.io.ZCLInputStream;
import com.zoho.commons.io.ZCLOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** Streams the library opens are tracked per thread; one left open is reported as a leak. */
public class ResourceTrackerTest {

    @Test
    public void reportsResourcesLeftOpen() throws Exception {
        new CoreTestHome().config("throwResourceLeakException", "true").config("captureStackTraceForResource", "true").install();
        // initialize runs after install so it picks up throwResourceLeakException=true from this
        // home.
        ResourceTracker.initialize();

        try (InputStream in = ZCLInputStream.wrap(new ByteArrayInputStream(new byte[1]))) {
            in.read();
        }
        ResourceTracker.checkForLeak();

        // Creating the stream is enough to register it with this thread; no wrap call is needed.
        ZCLOutputStream leaked = new ZCLOutputStream(new ByteArrayOutputStream());
        try {
            ResourceTracker.checkForLeak();
            fail();
        } catch (ResourceLeakException expected) {
        }
        // The report cleared the thread's entries, so the next request on it is not blamed.
        ResourceTracker.checkForLeak();
        leaked.close();
        // Closing a stream whose entry the report already cleared raises nothing.
        ResourceTracker.checkForLeak();
    }
}
