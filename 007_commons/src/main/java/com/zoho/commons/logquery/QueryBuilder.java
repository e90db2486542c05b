package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;

import java.time.LocalDateTime;

/**
 * Defines a set of methods to instantiate a query and set the other required attributes before executing the query
 */
public interface QueryBuilder {
    /**
     * Instantiates a query with the given Query string
     * @param query
     * @return this {@link QueryBuilder} instance to chain other methods
     */
    QueryBuilder query(String query);

    /**
     * Instantiates the builder with the fromDate for the query.
     * @param fromDate
     * @return this {@link QueryBuilder} instance to chain other methods
     */
    QueryBuilder fromDate(LocalDateTime fromDate);

    /**
     * Sets the toDate to the query
     * @param toDate
     * @return this {@link QueryBuilder} instance to chain other methods
     */
    QueryBuilder toDate(LocalDateTime toDate);

    /**
     * Sets how many logs must be fetched per call.
     * @param logsPerFetch
     * @return this {@link QueryBuilder} instance to chain other methods
     */
    QueryBuilder withLogsPerFetch(int logsPerFetch);

    /**
     * Sets the sort order on the log records fetched.
     * @param querySortOrder
     * @return this {@link QueryBuilder} instance to chain other methods
     */
    QueryBuilder withOrder(LQConstants.QuerySortOrder querySortOrder);

    /**
     * Executes the query configured/instantiated using the builder methods and returns an iterator for the LQRecord
     * @return {@link LQRecord.Iterator}
     * @exception LQException if some error occurred during query execution
     */
    LQRecord.Iterator execute() throws LQException;
}
