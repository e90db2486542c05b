/*
 * Stand-in for the host queue agent's client credentials (ZQProperties). The in-process broker
 * ignores them; they are only kept.
 */
package com.zoho.queue.agent;

import java.util.Properties;

public class ZQProperties {
    private final Properties properties;

    public ZQProperties(Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
