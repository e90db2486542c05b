/*
 * Builds and describes a single log-search request for the HTTP sender. A Builder created from a
 * project's parameters collects the query text, time window, page size, optional page number,
 * result type and sort order, and build copies them into an instance. validate should pass before
 * getParams and getURL are used, because those methods dereference the dates and the query type.
 * Paging works in two modes: a fixed pageId asks for one page, while otherwise an internal fetch
 * counter advanced by incrementFetchCount moves the requested range forward one page per call.
 */
package com.zoho.commons.logquery.internal;

import com.google.common.base.Preconditions;
import com.zoho.commons.Validates;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants.LQApiParamKey;
import com.zoho.commons.logquery.internal.LQConstants.QuerySortOrder;
import com.zoho.commons.logquery.internal.LQConstants.QueryType;
import com.zoho.commons.logquery.internal.project.ProjectParamsImpl;
import com.zoho.commons.logquery.internal.sender.HttpCaller;
import com.zoho.queue.shaded.org.apache.http.HttpEntity;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LQQueryImpl implements HttpCaller, Validates {
    /**
     * The pattern has minute precision, so seconds and smaller units of the from and to dates are
     * dropped from the request.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private String query;
	private String lqAppId;
    /**
     * This is the zero-based count of pages already fetched in paging mode. It is ignored when
     * pageId is set.
     */
    private int fetchCount;
    private int logsPerFetch;
    /**
     * A non-null pageId switches on single-page mode, and it is 1-based.
     */
    private Integer pageId;
    private LocalDateTime toDate;
    private LocalDateTime fromDate;
    private QueryType queryType;
    private QuerySortOrder order = QuerySortOrder.ASC;

    private LQQueryImpl() {
        this.fetchCount = 0;
    }

    public static Builder builder(ProjectParamsImpl project) {
        return new Builder(project);
    }

    /**
     * The setters return void, so calls cannot be chained. Each one checks its argument when
     * called, but build itself checks nothing.
     */
    static final class Builder {
        private final String lqAppId;
        private String query;
        private LocalDateTime fromDate;
        private LocalDateTime toDate;
        private QueryType queryType;
        /**
         * The page size defaults to 5 logs when withLogsPerFetch is not called.
         */
        private int logsPerFetch = 5;
		private Integer pageId;
        private QuerySortOrder order = QuerySortOrder.ASC;

        Builder(ProjectParamsImpl project) {
			// Only the project's LQ app id is kept from the project parameters.
			this.lqAppId = project.getLqAppId();
        }

        public void query (String query){
            Preconditions.checkArgument(StringUtils.isNotBlank(query), "Query Should Not be null.");
            this.query = query;
        }

        public void withLogsPerFetch (int noOfLogsPerFetch){
            // Only the upper bound is enforced here and again in validate.
            Preconditions.checkArgument(noOfLogsPerFetch <= 1000, "Maximum Value of LogsPerFetch is 1000.");
            this.logsPerFetch = noOfLogsPerFetch;
        }

		public void withPageId(Integer pageId) {
			Preconditions.checkNotNull(pageId, "PageId Should Not be null.");
			this.pageId = pageId;
		}

        public void fromDate (LocalDateTime fromDate){
            Preconditions.checkNotNull(fromDate, "FromDate Should Not be null.");
            this.fromDate = fromDate;
        }

        public void toDate (LocalDateTime toDate){
            Preconditions.checkNotNull(toDate, "ToDate Should Not be null.");
            this.toDate = toDate;
        }

        public void withResponseType (QueryType responseType){
            Preconditions.checkNotNull(responseType, "ResponseType Should Not be null.");
            this.queryType = responseType;
        }

        public void withOrder (QuerySortOrder order){
            Preconditions.checkNotNull(order, "SortOrder should Not be null.");
            this.order = order;
        }

        /**
         * Fields left unset stay null (dates, query, query type, pageId), and validate is what
         * rejects the missing required ones.
         */
        public LQQueryImpl build(){
            LQQueryImpl queryImpl = new LQQueryImpl();

			queryImpl.lqAppId = this.lqAppId;
            queryImpl.query = this.query;
            queryImpl.order = this.order;
            queryImpl.fromDate = this.fromDate;
            queryImpl.toDate = this.toDate;
            queryImpl.queryType = this.queryType;
            queryImpl.logsPerFetch = this.logsPerFetch;
			queryImpl.pageId = this.pageId;
            return queryImpl;
        }
    }

	public String getLqAppId() {
		return lqAppId;
	}

    public String getQuery() {
        return query;
    }

    public LocalDateTime getFromDate() {
        return fromDate;
    }

    public LocalDateTime getToDate() {
        return toDate;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    public int getLogsPerFetch() {
        return logsPerFetch;
    }

	/**
	 * Package-private. The fetch loop calls it after each page so that the next getParams asks for
	 * the following range.
	 */
	void incrementFetchCount() {
		this.fetchCount++;
	}

	boolean isSingleFetch() {
		return pageId != null;
	}

    /**
     * Call validate first: a null fromDate or toDate throws NullPointerException at format. The
     * finished map goes through addISCSignature, and its result is what gets returned.
     */
    @Override
    public Map<String, String> getParams() throws LQException {
        Map<String, String> params = new HashMap<>();

        params.put(LQApiParamKey.APP_ID.getKey(), this.lqAppId);

        params.put(LQApiParamKey.QUERY.getKey(), this.query);
        params.put(LQApiParamKey.FROM_DATE_TIME.getKey(), this.fromDate.format(DATE_TIME_FORMATTER));
        params.put(LQApiParamKey.TO_DATE_TIME.getKey(), this.toDate.format(DATE_TIME_FORMATTER));
        params.put(LQApiParamKey.RANGE.getKey(), getRange());
        params.put(LQApiParamKey.ORDER.getKey(), this.order.getValue());

        return addISCSignature(params);
    }

    /**
     * Ranges are 1-based and inclusive. For example, with pageId 3 and 5 logs per fetch the range
     * is "11-15". In paging mode, a fetchCount of 0 gives "1-5" and a fetchCount of 1 gives
     * "6-10".
     */
    private String getRange() {
		if (isSingleFetch()) {
			return ((pageId - 1) * logsPerFetch + 1) + "-" + (pageId * logsPerFetch);
		}
		return (this.fetchCount * logsPerFetch + 1) + "-" + (this.fetchCount * logsPerFetch + this.logsPerFetch);
    }

    /**
     * No extra headers or request body are supplied, and both methods return null. All request
     * data travels in the parameter map.
     */
    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

    @Override
    public HttpEntity getEntity() throws IOException {
        return null;
    }

    @Override
    public String getURL() {
        // This throws NullPointerException if no response type was set, which validate checks for.
        return this.queryType.getSearchUrl();
    }

    /**
     * Failures surface as exceptions, never as false: checkArgument throws
     * IllegalArgumentException and checkNotNull throws NullPointerException. fromDate must be
     * strictly before toDate, so equal times are rejected.
     */
    @Override
    public boolean validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(this.query), "Query Should Not be null.");
		Preconditions.checkArgument(StringUtils.isNotBlank(this.lqAppId), "LQ appId Should Not be null.");
        Preconditions.checkNotNull(this.fromDate, "FromDate Should Not be null.");
        Preconditions.checkNotNull(this.toDate, "ToDate Should Not be null.");
        Preconditions.checkArgument(this.fromDate.isBefore(this.toDate), "ToDate should not be before FromDate.");
        Preconditions.checkArgument(this.logsPerFetch <= 1000, "Maximum Value of LogsPerFetch is 1000.");
        Preconditions.checkNotNull(this.queryType, "ResponseType Should Not be null.");
        Preconditions.checkNotNull(this.order, "SortOrder should Not be null.");

        return true;
    }
}
