/*
 * Stand-in for the host queue agent's checked exception (not an IOException).
 */
package com.zoho.queue.agent.error;

import com.zoho.queue.kafka.security.util.Error;

public class ZQAgentException extends Exception {
    private final Error error;

    public ZQAgentException(String message) {
        this(Error.UNKNOWN, message);
    }

    public ZQAgentException(Error error, String message) {
        super(message);
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
