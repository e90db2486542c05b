/*
 * Stand-in for the host's security framework: the wrapper that SecurityFilter puts on a request,
 * kept as a request attribute.
 */
package com.adventnet.iam.security;

import javax.servlet.ServletRequest;

public class SecurityRequestWrapper {

    static final String ATTRIBUTE = SecurityRequestWrapper.class.getName();

    private final ActionRule urlActionRule;

    public SecurityRequestWrapper(ActionRule urlActionRule) {
        this.urlActionRule = urlActionRule;
    }

    /** The wrapper stored on the request, or null when the request did not pass SecurityFilter. */
    public static SecurityRequestWrapper getInstance(ServletRequest request) {
        Object wrapper = request != null ? request.getAttribute(ATTRIBUTE) : null;
        return wrapper instanceof SecurityRequestWrapper ? (SecurityRequestWrapper) wrapper : null;
    }

    public ActionRule getURLActionRule() {
        return urlActionRule;
    }
}
