// Stand-in for the host persistence layer's PersistenceException (checked).
package com.adventnet.persistence;

public class PersistenceException extends Exception {
    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
