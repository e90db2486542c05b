package zoho.internal.commons.util;

import com.zoho.commons.db.rdbms.Connection;
import com.zoho.commons.exception.ResourceLeakException;
import com.zoho.commons.util.ResourceTracker;
import com.zoho.security.threadlocal.ZSecThreadLocal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>ResourceTrackerImpl</code> is the
 * default implementation of resource tracker.
 * @see ResourceTracker
 */
public class ResourceTrackerImpl extends ResourceTracker {

    private static final Logger LOGGER = Logger.getLogger(ResourceTrackerImpl.class.getName());
    private final boolean throwResourceLeakException;
    private final boolean captureStackTraceForResource;
    /**
     * Keyed by the resource's equals and hashCode, so opening the same resource twice keeps a
     * single entry.
     */
    private final ThreadLocal<Map<AutoCloseable, StackTraceElement[]>> openResourceTracker = ZSecThreadLocal.withInitial(HashMap::new);
    private final ThreadLocal<Connection> currentOpenConnection = new ZSecThreadLocal<>(); // Only for the Connection

    /**
     * Constructs a Resource Tracker with the parameters
     * @param throwResourceLeakException <code>true</code> to throw Resource leak exception when a leak is detected else <code>false</code>
     * @param captureStackTraceForResource <code>true</code> to capture the stack-traces else <code>false</code>
     */
    public ResourceTrackerImpl(boolean throwResourceLeakException, boolean captureStackTraceForResource) {
        this.throwResourceLeakException = throwResourceLeakException;
        this.captureStackTraceForResource = captureStackTraceForResource;
    }

    @Override
    public void _openResource(AutoCloseable resource) {
        StackTraceElement[] stackTraceElements = null;
        if (resource instanceof Connection) {
            // Log when a second Connection is opened on the same thread
            if (currentOpenConnection.get() != null && LOGGER.isLoggable(Level.INFO)) {
                stackTraceElements = Thread.currentThread().getStackTrace();
                // The existing connection's trace is null when capture is off, so that part logs
                // as null.
                LOGGER.log(Level.INFO, "CONNECTION_ALREADY_OPEN Existing connection Stacktrace :: {0}, \nNew Connection Stacktrace :: {1}", new Object[]{appendStackTrace(openResourceTracker.get().get(currentOpenConnection.get()), null), appendStackTrace(stackTraceElements, null)});
            }
            // Only the latest Connection is held. Closing any Connection clears it, even if an
            // earlier one on this thread is still open.
            currentOpenConnection.set((Connection) resource);
        }
        // Reuses the trace already taken for the log, so the stack is read once. When capture is
        // off the value is null, but the key still counts toward the leak check.
        openResourceTracker.get().put(resource, captureStackTraceForResource ? (stackTraceElements != null ? stackTraceElements : Thread.currentThread().getStackTrace()) : null);
    }

    @Override
    public void _closeResource(AutoCloseable resource) {
        if (resource instanceof Connection) {
            currentOpenConnection.remove();
        }
        openResourceTracker.get().remove(resource);
    }

    @Override
    public void _checkForLeak() throws ResourceLeakException {
        boolean leaked = false;
        if (!openResourceTracker.get().isEmpty()) {
            leaked = true;
            LOGGER.log(Level.SEVERE, "Resource Leak(s) were detected; Close the connections properly, No.of leaks : {0} \nStackTraces/ResourceClassNames : {1}", new Object[]{openResourceTracker.get().size(), captureStackTraceForResource ? getStackTraces(openResourceTracker.get().values()) : getClassNamesCombined(openResourceTracker.get().keySet())});
        }
        // This thread's entries are cleared before any throw.
        openResourceTracker.remove();
        if (leaked && throwResourceLeakException) {
            throw new ResourceLeakException("Resource(Connection/Input Stream/Output Stream) Leak(s) were detected; handle the resource(s) properly");
        }
    }

    /**
     * Combines and collect all the class names of the Auto-closable resources
     * @param autoCloseables the Auto-closable resources
     * @return the String containing all the classes
     */
    private static String getClassNamesCombined(Collection<AutoCloseable> autoCloseables) {
        if (autoCloseables != null && !autoCloseables.isEmpty()) {
            // Caps the output at 20 class names, and null resources do not count toward the cap.
            int counter = 20;
            StringBuilder stringBuilder = new StringBuilder("[");
            for (AutoCloseable autoCloseable : autoCloseables) {
                if (autoCloseable != null) {
                    stringBuilder.append(" ").append(autoCloseable.getClass().getName()).append(",");
                    counter--;
                }
                if (counter <= 0) {
                    break;
                }
            }
            return stringBuilder.deleteCharAt(stringBuilder.length() - 1).append("]").toString();
        }
        return null;
    }

    /**
     * Assembles all the stack-traces leak stack-traces of the resources
     * @param traces the stack-traces
     * @return the String containing all the stack-traces
     */
    private static String getStackTraces(Collection<StackTraceElement[]> traces) {
        if (traces != null && !traces.isEmpty()) {
            StringBuilder builder = null;
            int noOfLeaks = 0;
            for (StackTraceElement[] trace : traces) {
                if (trace != null) {
                    if (builder == null) {
                        builder = new StringBuilder();
                    }
                    noOfLeaks++;
                    builder.append("\nResource was Leaked at the place (leak ").append(noOfLeaks).append(")");
                    appendStackTrace(trace, builder);
                }
            }
            // Null when every trace is null, which happens when capture was off.
            return builder != null ? builder.toString() : null;
        }
        return null;
    }

    /**
     * Appends the stack-traces to the StringBuilder
     * @param trace the stack-trace
     * @param builder the String-builder
     * @return the StringBuilder, or <code>null</code> if the trace is empty and no builder was given
     */
    private static StringBuilder appendStackTrace(StackTraceElement[] trace, StringBuilder builder) {
        if (trace != null && trace.length > 0) {
            if (builder == null) {
                builder = new StringBuilder();
            }
            // Keeps short traces whole, drops the last 5 frames for 15 to 30, and keeps about 30%
            // above 30. For example, 10 frames keep 10, 20 keep 15, and 40 keep 40 - 28 = 12.
            final int trackingLimit = trace.length < 15 ? trace.length : (trace.length > 30 ? trace.length - (int) (trace.length * 0.7) : trace.length - 5);
            // Skips the two innermost frames, which come from getStackTrace and the tracker itself
            // when the trace was taken here.
            for (int i = trace.length > 2 ? 2 : 0; i < trackingLimit; i++) {
                builder.append("\n\tat ").append(trace[i]);
            }
        }
        return builder;
    }
}
