/*
 * Stand-in for the host's security filter (the request entry point that method monitoring and
 * request tracking instrument): it puts a SecurityRequestWrapper on the request and passes it on.
 */
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SecurityFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (SecurityRequestWrapper.getInstance(request) == null) {
            request.setAttribute(SecurityRequestWrapper.ATTRIBUTE, new SecurityRequestWrapper(new ActionRule()));
        }
        chain.doFilter(request, response);
    }
}
