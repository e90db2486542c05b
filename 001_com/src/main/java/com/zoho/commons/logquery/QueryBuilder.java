package com.zoho.commons.logquery;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;

import java.time.LocalDateTime;

/**
 * Fluent contract for configuring a log search, covering query text, date window, page size, page
 * id and sort order, and for running it with execute, which yields an LQSearchResult or throws
 * LQException.
 */
public interface QueryBuilder {

    QueryBuilder query(String query);
    QueryBuilder fromDate(LocalDateTime fromDate);
    QueryBuilder toDate(LocalDateTime toDate);
    QueryBuilder withLogsPerFetch(int logsPerFetch);
    QueryBuilder withPageId(Integer pageId);
    QueryBuilder withOrder(LQConstants.QuerySortOrder order);
    LQSearchResult execute() throws LQException;
}
