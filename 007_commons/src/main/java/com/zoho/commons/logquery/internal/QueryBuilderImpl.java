/*
 * Chainable front end over LQQueryImpl.Builder: each setter forwards to the builder and returns
 * this. execute() turns the collected settings into a query, runs the first page request and
 * returns an iterator that fetches later pages on its own.
 */
package com.zoho.commons.logquery.internal;

import com.zoho.commons.logquery.LQRecord;
import com.zoho.commons.logquery.QueryBuilder;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.project.ProjectParamsImpl;
import com.zoho.commons.logquery.internal.sender.LQHttpHandler;

import java.time.LocalDateTime;

import org.json.JSONObject;

public class QueryBuilderImpl implements QueryBuilder {

    private final LQQueryImpl.Builder query;

    public static QueryBuilder instance(ProjectParamsImpl params) {
        return new QueryBuilderImpl(params);
    }

    private QueryBuilderImpl(ProjectParamsImpl params) {
        this.query = LQQueryImpl.builder(params);
        // Response type is fixed here and no method of this class changes it, so searches use the
        // REDACTED URL.
        this.query.withResponseType(LQConstants.QueryType.REDACTED);
    }

    @Override
    public QueryBuilder query(String query) {
        this.query.query(query);
        return this;
    }

    @Override
    public QueryBuilder fromDate(LocalDateTime fromDate) {
        this.query.fromDate(fromDate);
        return this;
    }

    @Override
    public QueryBuilder toDate(LocalDateTime toDate) {
        this.query.toDate(toDate);
        return this;
    }

    @Override
    public QueryBuilder withLogsPerFetch(int logsPerFetch) {
        this.query.withLogsPerFetch(logsPerFetch);
        return this;
    }

    @Override
    public QueryBuilder withOrder(LQConstants.QuerySortOrder order) {
        this.query.withOrder(order);
        return this;
    }

    @Override
    public LQRecord.Iterator execute() throws LQException {

        // A new LQQueryImpl on each call, so calling execute() again restarts at the first page.
        LQQueryImpl queryImpl = this.query.build();
        queryImpl.validate();

        JSONObject json = LQHttpHandler.executeGet (queryImpl);

        // Throws LQQueryException when the response's ErrorCode isn't 0; otherwise wraps the first
        // page's docs array.
        final LQRecordImpl result = LQRecordImpl.getJsonAsResult(json, queryImpl);

        return result.getRecordIterator();
    }
}
