package com.zoho.commons.logquery.internal;

import com.zoho.commons.logquery.LQSearchResult;
import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.exception.LQException;

import java.util.NoSuchElementException;

/**
 * Shared singleton for zero-hit and ignorable-error responses. Its record list is empty and it has
 * no query, so both accessors are overridden. The inherited iterator would dereference the unset query.
 */
public class LQEmptySearchResult extends LQSearchResultImpl {

    static final LQSearchResultImpl INSTANCE = new LQEmptySearchResult();

    /**
     * Stateless, so one instance serves all callers.
     */
    private static final LQSearchResult.Iterator EMPTY_ITERATOR = new LQSearchResult.Iterator() {
        @Override
        public boolean hasNext() throws LQException {
            return false;
        }

        @Override
        public LogRecord next() throws LQException {
            // Follows the java.util.Iterator convention. The paging iterator instead throws
            // LQQueryException.
            throw new NoSuchElementException();
        }
    };

    @Override
    public int getRecordCount() {
        return 0;
    }

    @Override
    public LQSearchResult.Iterator getRecordIterator() {
        return EMPTY_ITERATOR;
    }
}
