package com.zoho.commons.logquery;

import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.exception.LQException;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Read-only view of a log search result: a record count plus an iterator whose hasNext and next
 * may throw LQException.
 */
public interface LQSearchResult {
    int getRecordCount();
    Iterator getRecordIterator();

    public interface Iterator {
        boolean hasNext() throws LQException;
        LogRecord next() throws LQException;

        /**
         * A null consumer fails before any record is read. An LQException from hasNext or next
         * ends the loop and propagates to the caller.
         */
        default void forEachRemaining(Consumer<LogRecord> logRecordConsumer) throws LQException {
            Objects.requireNonNull(logRecordConsumer);
            while (hasNext()) {
            	logRecordConsumer.accept(next());
            }
        }
    }
}
