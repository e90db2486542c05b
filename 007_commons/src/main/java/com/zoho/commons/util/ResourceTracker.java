package com.zoho.commons.util;

import com.zoho.commons.db.rdbms.Connection;
import com.zoho.commons.exception.ResourceLeakException;
import com.zoho.security.threadlocal.ZSecThreadLocal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class which tracks the resources(connections, InputStreams, OutputStreams) in the request scope.
 *
 * <p>
 * Every resource passed to <code>openResource</code> is kept in a thread-local tracker until it is passed to
 * <code>closeResource</code>. Resources still open when <code>checkForLeak</code> is invoked are reported as leaks.
 * </p>
 *
 * This class is useful for development/debug purpose as it doesn't throw an exception during main flow, only can do it through property config.
 *
 */
public class ResourceTracker {

    private static final Logger LOGGER = Logger.getLogger(ResourceTracker.class.getName());

    /**
     * Config which determines whether an exception need to be thrown (to the calling thread) when there is leak is found.
     *
     * <p>
     * Read from the ZCL properties.
     * </p>
     */
    private static final boolean THROW_RESOURCE_LEAK_EXCEPTION = PropertiesUtil.ZCLProperties.getBoolean("throwResourceLeakException");

    /**
     * Determines whether to capture the stacktrace for the resource so that the details of the leak can be captured. Turned to false, can be faster turn-around but cannot find the particular position in LOC (Line of code) that leaked the resource.
     *
     */
    private static final boolean CAPTURE_STACK_TRACE_FOR_RESOURCE = PropertiesUtil.ZCLProperties.getBoolean("captureStackTraceForResource");

    /**
     * <p>
     * Tracker Map of open resources in the code flow.
     * </p>
     * <ul>
     * <li><strong>ThreadLocal</strong> is used so that the resources are tracked per thread</li>
     * <li>Resource Map will hold <code>null</code> if stacktrace isn't captured.</li>
     * </ul>
     *
     */
    private static final ThreadLocal<Map<AutoCloseable, StackTraceElement[]>> OPEN_RESOURCE_TRACKER = ZSecThreadLocal.withInitial(HashMap::new);

    /**
     * Tracks the connection which is open at the moment in the request scope.
     */
    private static final ThreadLocal<Connection> CURRENT_OPEN_CONNECTION = new ZSecThreadLocal<>();

    /**
     * Called once at startup. The settings are read when the class loads, so this only makes sure that has happened;
     * repeated calls do nothing.
     */
    public static void initialize() {
    }

    /**
     * Method which is invoked on a resource opening. The current stacktrace is appended to the Map of tracker.
     *
     * <p>
     * If a connection is opened while another connection is still open, both stacktraces are logged
     * (<strong>CONNECTION_ALREADY_OPEN</strong>).
     * </p>
     *
     * @param resource AutoCloseable Resource type which can be a connection/resource.
     */
    public static void openResource(AutoCloseable resource) {
        // When the connection log below captures a trace, that trace is reused for the tracker
        // entry, so the stack is not walked twice.
        StackTraceElement[] stackTraceElements = null;
        if (resource instanceof Connection) {
            // Only one connection per thread is tracked as current. The log runs only when INFO is
            // enabled and another connection is already current.
            if (CURRENT_OPEN_CONNECTION.get() != null && LOGGER.isLoggable(Level.INFO)) {
                stackTraceElements = Thread.currentThread().getStackTrace();
                // When stack capture is off, the existing connection has no trace, so it is logged
                // as null.
                LOGGER.log(Level.INFO, "CONNECTION_ALREADY_OPEN Existing connection Stacktrace :: {0}, \nNew Connection Stacktrace :: {1}", new Object[]{appendStackTrace(OPEN_RESOURCE_TRACKER.get().get(CURRENT_OPEN_CONNECTION.get()), null), appendStackTrace(stackTraceElements, null)});
            }
            // Replaces the previous current connection. The older one stays in the tracker map
            // until it is closed.
            CURRENT_OPEN_CONNECTION.set((Connection) resource);
        }
        // Entries are keyed by equals and hashCode. Opening the same resource twice keeps one
        // entry holding the latest trace.
        OPEN_RESOURCE_TRACKER.get().put(resource, CAPTURE_STACK_TRACE_FOR_RESOURCE ? stackTraceElements != null ? stackTraceElements : Thread.currentThread().getStackTrace() : null);
    }

    /**
     * Method which is invoked on a resource closing.
     *
     * @param resource AutoCloseable Resource type which can be a connection/resource.
     */
    public static void closeResource(AutoCloseable resource) {
        if (resource instanceof Connection) {
            // Closing any connection clears the current one, even when a different connection was
            // current.
            CURRENT_OPEN_CONNECTION.remove();
        }
        OPEN_RESOURCE_TRACKER.get().remove(resource);
    }

    /**
     * <p>
     * Method which is invoked when an API request is completed either in case of success or failure.
     * </p>
     *
     * <ul>
     * <li>Logs the stacktraces of the resources that are still open</li>
     * <li>Throws an exception on a leak when <u>throwResourceLeakException</u> is turned on; the tracker is cleared in either case</li>
     * </ul>
     *
     * @throws ResourceLeakException if leaks are found and <u>throwResourceLeakException</u> is turned on.
     */
    public static void checkForLeak() throws ResourceLeakException {
        boolean leaked = false;
        if (!OPEN_RESOURCE_TRACKER.get().isEmpty()) {
            leaked = true;
            // The count includes entries with no captured trace. getStackTraces skips those, so
            // fewer traces than the count can be printed.
            LOGGER.log(Level.SEVERE, "Resource Leak(s) were detected; Close the connections properly, No.of leaks : {0} \n {1}", new Object[]{OPEN_RESOURCE_TRACKER.get().size(), getStackTraces(OPEN_RESOURCE_TRACKER.get().values())});
        }
        // remove rather than clear, so the next get on this thread starts a fresh map; done before
        // any throw, so later requests on it start fresh.
        OPEN_RESOURCE_TRACKER.remove();
        if (leaked && THROW_RESOURCE_LEAK_EXCEPTION) {
            throw new ResourceLeakException("Resource(Connection/Input Stream/Output Stream) Leak(s) were detected; handle the resource(s) properly");
        }
    }

    /**
     * Returns the stacktrace information obtained from the resource leaks
     *
     * @param traces Collection of stacktrace
     * @return the stacktraces of the leaks, or <code>null</code> if none was captured.
     */
    private static String getStackTraces(Collection<StackTraceElement[]> traces) {
        if (traces == null || traces.isEmpty()) {
            return null;
        }
        StringBuilder builder = null;
        int noOfLeaks = 0;
        for (StackTraceElement[] trace : traces) {
            if (trace == null) {
                continue;
            }
            // The builder is created lazily, so a collection holding only null traces returns
            // null.
            if (builder == null) {
                builder = new StringBuilder();
            }
            noOfLeaks++;
            builder.append("\nResource was Leaked at the place (leak ").append(noOfLeaks).append(")");
            appendStackTrace(trace, builder);
        }
        return builder != null ? builder.toString() : null;
    }

    /**
     * Appended stacktrace info into the provided builder to return to the <code>getStackTraces</code> for appending information of a particular resource
     *
     * @param trace Stacktrace of a particular connection/resource.
     * @param builder StringBuilder to append the <code>builder</code> info.
     * @return builder of Stacktrace; <code>null</code> if the trace is empty and no builder was given
     */
    private static StringBuilder appendStackTrace(StackTraceElement[] trace, StringBuilder builder) {
        if (trace != null && trace.length > 0) {
            if (builder == null) {
                builder = new StringBuilder();
            }
            /**
             * <ul>
             * <li>If the trace length is less than 15, all elements are appended</li>
             * <li>If between 15 and 30, the last 5 elements are left out</li>
             * <li>If more than 30, only the first 30% of the elements are appended</li>
             * </ul>
             * The first 2 elements are skipped when the trace is longer than 2.
             */
            int trackingLimit = trace.length < 15 ? trace.length : trace.length > 30 ? trace.length - (int) (trace.length * .7) : trace.length - 5;
            // Starts at index 2 when the trace is longer than 2, so a trace of length 10 prints
            // elements 2 to 9.
            for (int i = trace.length > 2 ? 2 : 0; i < trackingLimit; i++) {
                builder.append("\n\tat ").append(trace[i]);
            }
        }
        return builder;
    }
}
