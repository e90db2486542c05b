package com.zoho.commons.logquery;

import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.exception.LQException;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * A simple interface and other interfaces to handle query results.
 */
public interface LQRecord {

    /**
     * Iterator over the result fetched for the query.
     */
    interface Iterator {
        /**
         * Indicates if the next {@link LogRecord} exists or not
         * @return true if the next LogRecord exists; false otherwise
         * @throws LQException
         */
        boolean hasNext() throws LQException;

        /**
         * Returns the next {@link LogRecord}
         * @return {@link LogRecord} next record
         * @throws LQException
         */
        LogRecord next() throws LQException;

        /**
         * Passes each remaining {@link LogRecord} to the given consumer
         * @param logRecordConsumer
         */
        default void forEachRemaining(Consumer<LogRecord> logRecordConsumer) throws LQException {
            // A null consumer throws NullPointerException before any record is read.
            Objects.requireNonNull(logRecordConsumer);
            // An LQException from hasNext or next ends the loop and propagates, and records
            // already passed to the consumer stay consumed.
            while (hasNext()) {
                logRecordConsumer.accept(next());
            }
        }
    }
}
