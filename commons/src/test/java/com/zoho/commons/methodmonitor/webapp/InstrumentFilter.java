/*
 * Creates a fresh Request per request and binds it as the instrumentation's current request and as
 * the log client's request id. The finally block clears both after the chain returns, even if it
 * throws, so a pooled thread never carries one request's id into the next.
 */
package com.zoho.commons.methodmonitor.webapp;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** The host instrumentation's entry, ahead of SecurityFilter: binds the current request and its log id. */
public class InstrumentFilter implements Filter {

    /**
     * A static counter shared by all filter instances. incrementAndGet makes the first id "log-1"
     * and keeps ids unique across concurrent requests.
     */
    private static final AtomicLong IDS = new AtomicLong();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Request current = new Request("log-" + IDS.incrementAndGet());
        InstrumentManager.setCurrentRequest(current);
        LogClientThreadLocal.setRequestID(current.getLogId());
        try {
            chain.doFilter(request, response);
        } finally {
            InstrumentManager.setCurrentRequest(null);
            LogClientThreadLocal.clear();
        }
    }
}
