/*
 * Adapts the fluent QueryBuilder interface onto one LQQueryImpl.Builder. Every setter forwards its
 * argument to that builder and returns this, so calls chain and build up state. Each of the two
 * terminal methods builds a query from that state, validates it and sends it with
 * LQHttpHandler.executeGet. execute then also turns the JSON reply into an LQSearchResult.
 */
package com.zoho.commons.logquery.internal;

import com.zoho.commons.logquery.LQSearchResult;
import com.zoho.commons.logquery.QueryBuilder;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.project.ProjectParamsImpl;
import com.zoho.commons.logquery.internal.sender.LQHttpHandler;

import java.time.LocalDateTime;

import org.json.JSONObject;

public class QueryBuilderImpl implements QueryBuilder {
    /**
     * Mutable state changed in place by every setter. Each terminal call builds again from it, so
     * it sees all earlier setter calls, and a second execute reuses the same parameters unless
     * they were changed.
     */
    private final LQQueryImpl.Builder query;

    /**
     * Instantiate a {@link QueryBuilder} instance with underlying {@link ProjectParamsImpl}
     *
     * @param projectParams used to associate with which entity we need to search logs
     * @return QueryBuilder instance
     */
    public static QueryBuilder instance(ProjectParamsImpl projectParams) {
        return new QueryBuilderImpl(projectParams);
    }

    private QueryBuilderImpl(ProjectParamsImpl projectParams) {
        this.query = new LQQueryImpl.Builder(projectParams);
        // The response type is fixed to NON_ZOHO at construction, and no method in this class
        // changes it.
        this.query.withResponseType(LQConstants.QueryType.NON_ZOHO);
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
    public QueryBuilder withPageId(Integer pageId) {
        this.query.withPageId(pageId);
        return this;
    }

    @Override
    public QueryBuilder withOrder(LQConstants.QuerySortOrder order) {
        this.query.withOrder(order);
        return this;
    }

    @Override
    public JSONObject getRawResult() throws LQException {
        LQQueryImpl query = this.query.build();
        // Validation runs on the built query before the HTTP call, so a query that fails it sends
        // no request.
        query.validate();
        return LQHttpHandler.executeGet(query);
    }

    @Override
    public LQSearchResult execute() throws LQException {
        LQQueryImpl query = this.query.build();
        query.validate();
        JSONObject jsonResponse = LQHttpHandler.executeGet(query);
        // The same query object that was sent is passed with the response, so the result is built
        // against the parameters that produced it.
        return LQSearchResultImpl.getJsonAsResult(jsonResponse, query);
    }
}
