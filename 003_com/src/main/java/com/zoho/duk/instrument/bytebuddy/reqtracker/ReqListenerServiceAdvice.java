package com.zoho.duk.instrument.bytebuddy.reqtracker;

import com.zoho.commons.reqtracker.RequestListenerService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.bytebuddy.asm.Advice;

/**
 * ByteBuddy Advice for request tracking in SecurityFilter.
 * This class hooks into the servlet filter chain to start and complete request
 * tracking.
 * It captures method arguments from the doFilter() method of SecurityFilter.
 */
public class ReqListenerServiceAdvice {
    public static final Logger LOGGER = Logger.getLogger(ReqListenerServiceAdvice.class.getName());

    /**
     * Advice executed at the beginning of SecurityFilter.doFilter().
     * Starts request tracking by calling RequestListenerService.start().
     *
     * Captures:
     * - request: First argument (ServletRequest)
     * - response: Second argument (ServletResponse)
     *
     * @param request  The servlet request
     * @param response The servlet response
     */
    @Advice.OnMethodEnter
    public static void onEnter(
            @Advice.Argument(0) ServletRequest request,
            @Advice.Argument(1) ServletResponse response) {
        try {
            // The casts assume HTTP request and response objects. Any other type throws
            // ClassCastException, which is logged and rethrown.
            RequestListenerService.start((HttpServletRequest) request, (HttpServletResponse) response);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[ZCL-Agent][ReqListenerServiceAdvice] Exception in onEnter: ", e);
            // This advice has no suppress, so the rethrow aborts doFilter before the filter body
            // runs. It compiles without a throws clause only because start declares no checked
            // exception.
            throw e;
        }
    }

    /**
     * Advice executed at the end of SecurityFilter.doFilter().
     * Completes request tracking by calling RequestListenerService.complete().
     * Runs also when doFilter() throws.
     *
     * Captures:
     * - request: First argument (ServletRequest)
     * - response: Second argument (ServletResponse)
     *
     * @param request  The servlet request
     * @param response The servlet response
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void onExit(
            @Advice.Argument(0) ServletRequest request,
            @Advice.Argument(1) ServletResponse response) {
        try {
            // Runs after doFilter even if it threw. An exception thrown from here propagates out
            // of doFilter instead of the original one.
            RequestListenerService.complete((HttpServletRequest) request, (HttpServletResponse) response);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[ZCL-Agent][ReqListenerServiceAdvice] Exception in onExit: ", e);
            throw e;
        }
    }
}
