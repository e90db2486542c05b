// Stand-in for the host persistence layer's QueryConstructionException (SQL could not be built).
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message) {
        super(message);
    }

    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryConstructionException(Throwable cause) {
        super(cause);
    }
}
