/*
 * Holds one log search, builds its request parameters and tracks which page to fetch next. Builder
 * checks each value as it is set, and build() copies them into a new instance whose fetchCount
 * starts at 0. QueryBuilderImpl calls validate() before the first request; LQRecordImpl's iterator
 * calls incrementFetchCount() before each later request, so getParams() then asks for the next
 * page of logsPerFetch results.
 */
package com.zoho.commons.logquery.internal;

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

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.zoho.commons.logquery.internal.LQConstants.QuerySortOrder.ASC;

public class LQQueryImpl implements HttpCaller, Validates {

    private String lqAppId;
    private String query;
    private LocalDateTime fromDate;
    private LocalDateTime toDate;
    private QueryType queryType;
    private int logsPerFetch;
    /**
     * Pages already requested beyond the first; it feeds the range in getParams and is never
     * reset, so a new page sequence needs a new instance from build().
     */
    private int fetchCount;
    private QuerySortOrder order = ASC;

    private LQQueryImpl () {
        fetchCount = 0;
    }
    /**
     * Minute precision: seconds and nanos are dropped, so a time of 10:15:59 is sent as 10:15.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");


    public static Builder builder(ProjectParamsImpl project) {
        return new Builder(project);
    }

    final static class Builder {

        private final String lqAppId;
        private String query;
        private LocalDateTime fromDate;
        private LocalDateTime toDate;
        private QueryType queryType;
        /**
         * When changed, only the upper bound is checked, so any value up to 50 is accepted.
         */
        private int logsPerFetch = 5; //Default Value.
        private QuerySortOrder order = ASC;

        /**
         * The app id is read from the project once, here; query, dates and response type have no
         * defaults and stay null until set.
         */
        Builder(ProjectParamsImpl project) {
            this.lqAppId = project.getLqAppId();
        }

        public void query (String query) {
            checkArgument (StringUtils.isNotBlank (query), "Query Should Not be null.");
            this.query = query;
        }

        public void withLogsPerFetch (int noOfLogsPerFetch) {
            checkArgument (noOfLogsPerFetch <= 50, "Maximum Value of LogsPerFetch is 50.");
            this.logsPerFetch = noOfLogsPerFetch;
        }

        public void fromDate (LocalDateTime fromDate) {
            checkNotNull (fromDate, "FromDate Should Not be null.");
            this.fromDate = fromDate;
        }

        public void toDate (LocalDateTime toDate) {
            checkNotNull (toDate, "ToDate Should Not be null.");
            this.toDate = toDate;
        }

        public void withResponseType (QueryType responseType) {
            checkNotNull (responseType, "ResponseType Should Not be null.");
            this.queryType = responseType;
        }

        /**
         * Will Return logs in the sort order of {@link QuerySortOrder}.
         *
         * ASC - Ascending Order.
         * DESC - Descending Order.
         *
         * <p>
         *      Default Order: ASC
         * </p>
         *
         * @param order {@link QuerySortOrder} value.
         */
        public void withOrder (QuerySortOrder order) {
            checkNotNull (order, "SortOrder should Not be null.");
            this.order = order;
        }

        /**
         * Copies fields without checking them; any field never set stays null and is caught only
         * by validate(). fetchCount keeps the 0 set by the private constructor.
         */
        public LQQueryImpl build() {
            LQQueryImpl queryImpl = new LQQueryImpl();
            queryImpl.lqAppId = this.lqAppId;
            queryImpl.query = this.query;
            queryImpl.order = this.order;
            queryImpl.fromDate = this.fromDate;
            queryImpl.toDate = this.toDate;
            queryImpl.queryType = this.queryType;
            queryImpl.logsPerFetch = this.logsPerFetch;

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
     * Called before each further page request; package-private, so only this package advances the
     * page.
     */
    void incrementFetchCount () {
        this.fetchCount++;
    }

    @Override
    public Map<String, String> getParams() throws LQException {

        HashMap<String, String> params = new HashMap<>();

        params.put(LQApiParamKey.APP_ID.getKey(), lqAppId);
        params.put(LQApiParamKey.QUERY.getKey(), query);
        // format throws NullPointerException on a null date, which validate() rules out
        // beforehand.
        params.put(LQApiParamKey.FROM_DATE_TIME.getKey(), fromDate.format(DATE_TIME_FORMATTER));
        // The range entry after this uses fetchCount and logsPerFetch: with logsPerFetch 5 and
        // fetchCount 2 it runs from (2*5)+1 to (2*5)+5, giving "11-15".
        params.put(LQApiParamKey.TO_DATE_TIME.getKey(), toDate.format(DATE_TIME_FORMATTER));
        // 1-based range of the current page, e.g. "1-5", "6-10".
        params.put(LQApiParamKey.RANGE.getKey(), (fetchCount * logsPerFetch) + 1 + "-" + ((fetchCount * logsPerFetch) + logsPerFetch));
        params.put(LQApiParamKey.ORDER.getKey(), order.getValue());

        // The finished map goes through addISCSignature, and its result is what this method
        // returns.
        return addISCSignature(params);
    }

    @Override
    public Map<String, String> getHeaders() {
        // The query supplies no headers or body of its own; everything it sends is in the
        // parameters.
        return null;
    }

    @Override
    public HttpEntity getEntity() throws IOException {
        return null;
    }

    @Override
    public String getURL() {
        // Assumes queryType was set; a null here throws NullPointerException, which validate()
        // prevents.
        return queryType.getSearchUrl();
    }

    @Override
    public boolean validate() {

        // Repeats the Builder checks because build() enforces none of them; Guava's checkArgument
        // throws IllegalArgumentException and checkNotNull throws NullPointerException, so this
        // returns true or throws.
        checkArgument (StringUtils.isNotBlank (query), "Query Should Not be null.");
        checkArgument (StringUtils.isNotBlank (lqAppId), "LQ appId Should Not be null.");
        checkNotNull (fromDate, "FromDate Should Not be null.");
        checkNotNull (toDate, "ToDate Should Not be null.");
        checkArgument (logsPerFetch <= 50, "Maximum Value of LogsPerFetch is 50.");
        checkNotNull (queryType, "ResponseType Should Not be null.");
        checkNotNull (order, "SortOrder should Not be null.");

        return true;
    }

}
