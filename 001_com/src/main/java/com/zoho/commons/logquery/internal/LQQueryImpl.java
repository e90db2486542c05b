package com.zoho.commons.logquery.internal;

import com.google.common.base.Preconditions;
import com.zoho.commons.Validates;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.project.ProjectParamsImpl;
import com.zoho.commons.logquery.internal.sender.HttpCaller;
import com.zoho.queue.shaded.org.apache.http.HttpEntity;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the parameters of one log search and turns them into an HTTP request description through
 * the HttpCaller methods: a URL from the chosen QueryType and a parameter map with app id, query,
 * date window, record range and order. The nested Builder assembles instances, copying the app id
 * from the project and checking each setter argument. Because the builder setters are optional,
 * validate re-checks the complete state. The only field that changes after building is fetchCount.
 * The LQSearchResultImpl iterator advances it to shift the record range one page forward for each
 * further fetch.
 */
public class LQQueryImpl implements HttpCaller, Validates {

    /**
     * Minute precision, so the seconds and any finer part of fromDate and toDate are dropped from
     * the request.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private String query;
    private String lqAppId;
    private int fetchCount;
    private int logsPerFetch;
    /**
     * When set, only this page is requested, and the result iterator never fetches more.
     */
    private Integer pageId;        //Single fetch
    private LocalDateTime toDate;
    private LocalDateTime fromDate;
    private LQConstants.QueryType queryType;
    private LQConstants.QuerySortOrder order = LQConstants.QuerySortOrder.ASC;

    private LQQueryImpl() {
        fetchCount = 0;
    }

    public static Builder builder(ProjectParamsImpl project) {
        return new Builder(project);
    }

    /**
     * Setters return void, so calls cannot be chained. build copies the current values into a new
     * LQQueryImpl, and unset dates or response type stay null until validate rejects them.
     */
    static final class Builder {
        private final String lqAppId;
        private String query;
        private LocalDateTime fromDate;
        private LocalDateTime toDate;
        private LQConstants.QueryType queryType;
        private int logsPerFetch = 5; //By Default, it has to fetch 5 records.
        private Integer pageId;
        private LQConstants.QuerySortOrder order = LQConstants.QuerySortOrder.ASC;

        Builder(ProjectParamsImpl project) {
            this.lqAppId = project.getLqAppId();
        }

        public void query(String query) {
            Preconditions.checkArgument(StringUtils.isNotBlank(query), "Query Should Not be null.");
            this.query = query;
        }

        public void withLogsPerFetch(int noOfLogsPerFetch) {
            // Only an upper bound is checked; the default of 5 applies when this is never called.
            Preconditions.checkArgument(noOfLogsPerFetch <= 1000, "Maximum Value of LogsPerFetch is 1000.");
            this.logsPerFetch = noOfLogsPerFetch;
        }

        public void withPageId(Integer pageId) {
            Preconditions.checkNotNull(pageId, "PageId Should Not be null.");
            this.pageId = pageId;
        }

        public void fromDate(LocalDateTime fromDate) {
            Preconditions.checkNotNull(fromDate, "FromDate Should Not be null.");
            this.fromDate = fromDate;
        }

        public void toDate(LocalDateTime toDate) {
            Preconditions.checkNotNull(toDate, "ToDate Should Not be null.");
            this.toDate = toDate;
        }

        public void withResponseType(LQConstants.QueryType responseType) {
            Preconditions.checkNotNull(responseType, "ResponseType Should Not be null.");
            this.queryType = responseType;
        }

        public void withOrder(LQConstants.QuerySortOrder order) {
            Preconditions.checkNotNull(order, "SortOrder should Not be null.");
            this.order = order;
        }

        public LQQueryImpl build() {
            LQQueryImpl queryImpl = new LQQueryImpl();

            queryImpl.lqAppId = lqAppId;
            queryImpl.query = query;
            queryImpl.order = order;
            queryImpl.fromDate = fromDate;
            queryImpl.toDate = toDate;
            queryImpl.queryType = queryType;
            queryImpl.logsPerFetch = logsPerFetch;
            queryImpl.pageId = pageId;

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

    public LQConstants.QueryType getQueryType() {
        return queryType;
    }

    public int getLogsPerFetch() {
        return logsPerFetch;
    }

    //Upcoming fetchLogs will fetch next set of logs
    void incrementFetchCount() {
        ++fetchCount;
    }

    boolean isSingleFetch() {
        return pageId != null;
    }

    /**
     * fromDate, toDate and order must be non-null here, which validate ensures. The finished map
     * is passed to addISCSignature, and its result is returned.
     */
    @Override
    public Map<String, String> getParams() throws LQException {
        HashMap<String, String> params = new HashMap<>();
        params.put(LQConstants.LQApiParamKey.APP_ID.getKey(), lqAppId);
        params.put(LQConstants.LQApiParamKey.QUERY.getKey(), query);
        params.put(LQConstants.LQApiParamKey.FROM_DATE_TIME.getKey(), fromDate.format(DATE_TIME_FORMATTER));
        params.put(LQConstants.LQApiParamKey.TO_DATE_TIME.getKey(), toDate.format(DATE_TIME_FORMATTER));
        params.put(LQConstants.LQApiParamKey.RANGE.getKey(), getRange());
        params.put(LQConstants.LQApiParamKey.ORDER.getKey(), order.getValue());

        return addISCSignature(params);
    }

    /**
     * Ranges are 1-based and inclusive. With a page id, page 3 at 10 per fetch gives "21-30".
     * Otherwise the window moves with fetchCount: at 5 per fetch, count 0 gives "1-5" and count 2
     * gives "11-15".
     */
    private String getRange() {
        if (isSingleFetch()) {
            return (((pageId - 1) * logsPerFetch) + 1) + "-" + (pageId * logsPerFetch);
        }
        return ((fetchCount * logsPerFetch) + 1) + "-" + ((fetchCount * logsPerFetch) + logsPerFetch);
    }

    /**
     * No extra headers and no request body are supplied for a search.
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
        return queryType.getSearchUrl();
    }

    /**
     * Throws from Preconditions or returns true. A fromDate equal to toDate is rejected, because
     * isBefore is strict.
     */
    @Override
    public boolean validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(query), "Query Should Not be null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(lqAppId), "LQ appId Should Not be null.");
        Preconditions.checkNotNull(fromDate, "FromDate Should Not be null.");
        Preconditions.checkNotNull(toDate, "ToDate Should Not be null.");
        Preconditions.checkArgument(fromDate.isBefore(toDate), "ToDate should not be before FromDate.");
        Preconditions.checkArgument(logsPerFetch <= 1000, "Maximum Value of LogsPerFetch is 1000.");
        Preconditions.checkNotNull(queryType, "ResponseType Should Not be null.");
        Preconditions.checkNotNull(order, "SortOrder should Not be null.");

        return true;
    }
}
