package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;

import java.time.LocalDateTime;

import org.json.JSONObject;

/**
 * Fluent search builder. Each setter changes one underlying query and returns the same instance,
 * so values persist across calls. To fetch the next page, set the pageId from the previous result;
 * leave it null on the first fetch. In QueryBuilderImpl, both execute and getRawResult build and
 * validate the query again on each call before sending it.
 */
public interface QueryBuilder {

    /**
     * @param query to specify the search query that needs to be executed in LQ
     * @return current instance of QueryBuilder
     */
    QueryBuilder query(String query);

    /**
     * @param fromDate to specify from which date you want to search the logs
     * @return current instance of QueryBuilder
     */
    QueryBuilder fromDate(LocalDateTime fromDate);

    /**
     * @param toDate to specify the till which date you want to search the logs
     * @return current instance of QueryBuilder
     */
    QueryBuilder toDate(LocalDateTime toDate);

    /**
     * @param logsPerFetch to specify the maximum logs you want to get in the current fetch
     * @return current instance of QueryBuilder
     */
    QueryBuilder withLogsPerFetch(int logsPerFetch);

    /**
     * @param pageId if the query support pagination and we already fetched some number of logs and
     *               if we want to get the rest of the logs then add pageId which is received from
     *               previous fetch. In the first instance of fetch i.e when the pageId is null
     *               it should be null.
     *
     * @return current instance of QueryBuilder
     */
    QueryBuilder withPageId(Integer pageId);

    /**
     * @param queryOrder in which order you want to fetch logs i.e ASC or DESC order
     * @return current instance of QueryBuilder
     */
    QueryBuilder withOrder(LQConstants.QuerySortOrder queryOrder);

    /**
     * @return searchResult of the LQ Search query
     * @throws LQException if exception occurred while executing search
     * @see LQSearchResult
     */
    LQSearchResult execute() throws LQException;

    /**
     * @return raw result of a JsonObject from the LQ Search
     * @throws LQException if exception occurred while executing search
     */
    JSONObject getRawResult() throws LQException;
}
