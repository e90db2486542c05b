/*
 * Builds "014" from inner(0), inner(1) and inner(2), the squares of 0, 1 and 2. It caches the
 * result under "k" when that key is absent, which gives the instrumentation nested calls and cache
 * calls.
 */
package com.zoho.commons.methodmonitor.webapp;

/** Application code the agent instruments (its package is in instrument.include.package.list). */
public class DemoService {

    private final DemoCache cache = new DemoCache();

    public String work() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            out.append(inner(i));
        }
        // Each servlet request creates a new DemoService with an empty cache, so this put runs on
        // every request.
        if (cache.getFromCache("k") == null) {
            cache.putToCache("k", out.toString());
        }
        return out.toString();
    }

    String inner(int i) {
        return Integer.toString(i * i);
    }
}
