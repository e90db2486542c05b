package com.zoho.duk.instrument.bytebuddy.reqtracker;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * ByteBuddy Agent for setting up request tracking in SecurityFilter.
 * This class provides the logic to instrument com.adventnet.iam.security.SecurityFilter.doFilter()
 * for request tracking. It uses ByteBuddy Advice to hook the filter chain and
 * starts/completes
 * request tracking via RequestListenerService.
 */
public class ReqListenerServiceAgent {
    public static final Logger LOGGER = Logger.getLogger(ReqListenerServiceAgent.class.getName());

    /**
     * Instruments com.adventnet.iam.security.SecurityFilter.doFilter() for request tracking.
     *
     * @param agentBuilder The ByteBuddy agent builder to configure
     * @return The configured agent builder
     */
    public static AgentBuilder instrumentSecurityFilterForReqTracking(AgentBuilder agentBuilder) {
        LOGGER.log(Level.INFO, "[ReqListenerServiceAgent] Setting up instrumentation for SecurityFilter.doFilter");

        // named() matches this exact class name only, so subclasses of SecurityFilter are not
        // transformed.
        return agentBuilder
                .type(ElementMatchers.named("com.adventnet.iam.security.SecurityFilter"))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                    LOGGER.log(Level.INFO, "[ReqListenerServiceAgent] Instrumenting SecurityFilter.doFilter for request tracking");
                    LOGGER.log(Level.INFO, "[ReqListenerServiceAgent] ClassLoader: {0} TypeDescription: {1} ProtectionDomain: {2}",new Object[]{classLoader, typeDescription, protectionDomain});
                    // doFilter is matched by name alone, so every overload gets the advice. Each
                    // one must take the request and response as its first two arguments for the
                    // Argument(0) and Argument(1) bindings.
                    return builder.visit(
                            Advice.to(ReqListenerServiceAdvice.class)
                                    .on(ElementMatchers.named("doFilter")));
                });
    }
}
