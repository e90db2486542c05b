package com.zoho.commons.util;

import com.zoho.commons.exception.ResourceLeakException;
import com.zoho.security.threadlocal.ZSecThreadLocal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to track open resources like Connections, Input streams, and Output streams
 */
public class ResourceTracker {
    private static final Logger LOGGER = Logger.getLogger(ResourceTracker.class.getName());

    /**
     * Read once at class load; a missing key reads as false, so both flags default off.
     */
    private static final boolean THROW_RESOURCE_LEAK_EXCEPTION = PropertiesUtil.ZCLProperties.getBoolean("throwResourceLeakException");

    private static final boolean CAPTURE_STACK_TRACE_FOR_RESOURCE = PropertiesUtil.ZCLProperties.getBoolean("captureStackTraceForResource");

    /**
     * One map per thread, keyed by the resource's equals/hashCode, so resources that compare equal
     * share a single entry.
     */
    private static final ThreadLocal<Map<AutoCloseable, Optional<StackTraceElement[]>>> OPEN_RESOURCE_TRACKER = ZSecThreadLocal.withInitial(HashMap::new);

    /**
     * This method adds the resource to the resource tracker of the current thread
     *
     * @param resource an input/output/Connection instance
     */
    public static void openResource(AutoCloseable resource) {
        // The Optional is empty when trace capture is off; opening the same resource again
        // overwrites its entry.
        OPEN_RESOURCE_TRACKER.get().put(resource, Optional.ofNullable(CAPTURE_STACK_TRACE_FOR_RESOURCE ? Thread.currentThread().getStackTrace() : null));
    }

    /**
     * This method removes the resource from the resource tracker of the current thread
     *
     * @param resource an input/output/Connection instance
     */
    public static void closeResource(AutoCloseable resource) {
        // Removing a resource that was never tracked does nothing.
        OPEN_RESOURCE_TRACKER.get().remove(resource);
    }

    /**
     * This method reports the resources still open in the current thread and clears the tracker
     *
     * @throws ResourceLeakException if not closed properly
     */
    public static void checkForLeak() throws ResourceLeakException {
        boolean leaked = false;
        if (!OPEN_RESOURCE_TRACKER.get().isEmpty()) {
            leaked = true;
            // Leaks opened without a captured trace count as leaks but add no detail to this
            // message.
            LOGGER.log(Level.SEVERE, "Resource Leak(s) were detected; Close the connections properly \n {0}", new Object[]{getStackTraces(OPEN_RESOURCE_TRACKER.get().values())});
        }
        // Clears this thread's entries, also before a throw, so a reused thread does not inherit
        // earlier resources.
        OPEN_RESOURCE_TRACKER.remove();
        if (leaked && THROW_RESOURCE_LEAK_EXCEPTION) {
            throw new ResourceLeakException("Resource(Connection/Input Stream/Output Stream) Leak(s) were detected; handle the resource(s) properly");
        }
    }

    private static StringBuilder getStackTraces(Collection<Optional<StackTraceElement[]>> traces) {
        StringBuilder builder = new StringBuilder();
        if (traces != null && !traces.isEmpty()) {
            int noOfLeaks = 0;
            for (Optional<StackTraceElement[]> trace : traces) {
                if (trace.isPresent()) {
                    noOfLeaks++;
                    // Numbering counts only traced leaks: with three leaks and one trace, only
                    // "(leak 1)" appears.
                    builder.append("\nResource was Leaked at the place".concat(" (leak ").concat(String.valueOf(noOfLeaks)).concat(")"));
                    StackTraceElement[] elements = trace.get();
                    for (StackTraceElement element : elements) {
                        builder.append("\n\tat ").append(element);
                    }
                }
            }
        }
        return builder;
    }
}
