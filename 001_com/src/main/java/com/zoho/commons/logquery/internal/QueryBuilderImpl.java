/*
 * Collects the parts of a log search through chained setters, each forwarding to one shared
 * LQQueryImpl.Builder and returning this, then runs it in execute. Execute builds the query,
 * validates it, sends it with LQHttpHandler.executeGet and turns the response, together with the
 * built query, into an LQSearchResult.
 */
package com.zoho.commons.logquery.internal;

import com.zoho.commons.logquery.LQSearchResult;
import com.zoho.commons.logquery.QueryBuilder;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.project.ProjectParamsImpl;
import com.zoho.commons.logquery.internal.sender.LQHttpHandler;

import java.time.LocalDateTime;

/**
 * Implementation of the QueryBuilder interface.
 */
public class QueryBuilderImpl implements QueryBuilder {

    /**
     * Single mutable builder shared by every setter; repeated calls to a setter go to the same
     * builder, and each execute builds from everything set so far.
     */
    private final LQQueryImpl.Builder query;

    public static QueryBuilder instance(ProjectParamsImpl params) {
        return new QueryBuilderImpl(params);
    }

    private QueryBuilderImpl(ProjectParamsImpl params) {
        query = new LQQueryImpl.Builder(params);
        // Set here before any setter can run, so each query built through this class carries this
        // response type.
        query.withResponseType(LQConstants.QueryType.NON_ZOHO);
    }

    @Override
    public QueryBuilder query(String query) {
        this.query.query(query);
        return this;
    }

    @Override
    public QueryBuilder fromDate(LocalDateTime fromDate) {
        query.fromDate(fromDate);
        return this;
    }

    @Override
    public QueryBuilder toDate(LocalDateTime toDate) {
        query.toDate(toDate);
        return this;
    }

    @Override
    public QueryBuilder withLogsPerFetch(int logsPerFetch) {
        query.withLogsPerFetch(logsPerFetch);
        return this;
    }

    @Override
    public QueryBuilder withPageId(Integer pageId) {
        query.withPageId(pageId);
        return this;
    }

    @Override
    public QueryBuilder withOrder(LQConstants.QuerySortOrder order) {
        query.withOrder(order);
        return this;
    }

    @Override
    public LQSearchResult execute() throws LQException {
        LQQueryImpl queryImpl = query.build();
        queryImpl.validate();
        return LQSearchResultImpl.getJsonAsResult(LQHttpHandler.executeGet(queryImpl), queryImpl);
    }
}
