/*
 * Stand-in for the host instrumentation manager (com.zoho.instrument.InstrumentManager): the
 * request bound to the current thread, or null.
 */
package com.zoho.instrument;

public class InstrumentManager {
    private static final ThreadLocal<Request> CURRENT = new ThreadLocal<>();

    public static Request getCurrentRequest() {
        return CURRENT.get();
    }

    public static void setCurrentRequest(Request request) {
        if (request == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(request);
        }
    }
}
