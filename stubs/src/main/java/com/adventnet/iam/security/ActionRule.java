/*
 * Stand-in for the host's security framework: the URL rule matched for a request.
 */
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.Map;

public class ActionRule {

    private final Map<String, String> customAttributes = new HashMap<>();

    public String getCustomAttribute(String name) {
        return customAttributes.get(name);
    }
}
