package com.zoho.commons.logquery.internal;

import com.zoho.commons.logquery.LQSearchResult;
import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.data.LogRecordImpl;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQQueryException;
import com.zoho.commons.logquery.internal.sender.LQHttpHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a search response into records and iterates over them, fetching further pages on demand.
 * getJsonAsResult maps the JSON to a result or throws. The inner Iterator walks the current page
 * and, for queries without a page id, asks LQHttpHandler for the next page once a full page is
 * used up. recordCount holds the response's numFound, not the size of the page held.
 */
public class LQSearchResultImpl implements LQSearchResult {

    private int recordCount;
    private List<LogRecord> recordList = Collections.emptyList();
    /**
     * Used by the iterator to read paging settings and issue further fetches.
     */
    private LQQueryImpl logQuery;

    @Override
    public int getRecordCount() {
        return this.recordCount;
    }

    @Override
    public LQSearchResult.Iterator getRecordIterator() {
        return new LQSearchResultImpl.Iterator(this.recordList);
    }

    private List<LogRecord> getRecordList() {
        return this.recordList;
    }

    private void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    private void setRecordList(List<LogRecord> recordList) {
        this.recordList = Collections.unmodifiableList(recordList);
    }

    private void setLogQuery(LQQueryImpl logQuery) {
        this.logQuery = logQuery;
    }

    /**
     * An inner class, so it can reach the enclosing result's logQuery.
     */
    public final class Iterator implements LQSearchResult.Iterator {

        private List<LogRecord> lqLogs;
        private int currPosition;

        Iterator(List<LogRecord> lqLogs) {
            this.lqLogs = lqLogs;
            this.currPosition = 0;
        }

        @Override
        public boolean hasNext() throws LQException {
            // A page shorter than logsPerFetch is taken as the last one. With 5 per fetch, a page
            // of 3 ends iteration, while a full page of 5 raises fetchCount and fetches range
            // 6-10. A response with zero hits or an ignorable error maps to the shared empty
            // result, whose empty list also ends iteration.
            if (currPosition == lqLogs.size() &&
                    !LQSearchResultImpl.this.logQuery.isSingleFetch()) {
                if (lqLogs.size() < LQSearchResultImpl.this.logQuery.getLogsPerFetch()) {
                    return false; //If it has not fetched the required number of records then there wont be any further fetches.
                }
                LQSearchResultImpl.this.logQuery.incrementFetchCount();
                JSONObject json = LQHttpHandler.executeGet(LQSearchResultImpl.this.logQuery);
                LQSearchResultImpl result = LQSearchResultImpl.getJsonAsResult(json, LQSearchResultImpl.this.logQuery);
                this.lqLogs = Collections.unmodifiableList(result.getRecordList());
                currPosition = 0;
            }

            return currPosition < lqLogs.size();
        }

        @Override
        public LogRecord next() throws LQException {
            // hasNext may itself fetch a page over the network. LQQueryException is thrown once no
            // records remain.
            if (hasNext()) {
                return this.lqLogs.get(currPosition++);
            }
            throw new LQQueryException("No Logs to Show.");
        }
    }

    /**
     * ErrorCode must be an Integer, with 0 meaning success. On success, docs is read before
     * numFound is checked, so it must be present even when there are zero hits.
     */
    static LQSearchResultImpl getJsonAsResult(JSONObject result, LQQueryImpl logQuery) throws LQException {
        Integer responseCode = (Integer) result.get("ErrorCode");

        if (responseCode.equals(LQConstants.SuccessCode.QUERY_SEARCH.getValue())) {
            JSONArray jsonArray = result.getJSONArray("docs");
            int recordCount = (Integer)result.get("numFound");
            if (recordCount == 0) {
                return LQEmptySearchResult.INSTANCE;
            }
            List<LogRecord> logRecords = new ArrayList<>(jsonArray.length());

            for (int index = 0; index < jsonArray.length(); ++index) {
                JSONObject jsonLog = jsonArray.getJSONObject(index);
                logRecords.add(new LogRecordImpl(jsonLog));
            }
            LQSearchResultImpl searchResult = new LQSearchResultImpl();
            searchResult.setLogQuery(logQuery);
            searchResult.setRecordCount(recordCount);
            searchResult.setRecordList(logRecords);
            return searchResult;
        }

        // Codes 1707 and 1701 count as no hits; any other code throws LQQueryException carrying
        // the response Message.
        if (LQConstants.QuerySearchErrorCode.isIgnorableErrorCode(responseCode)) {
            return LQEmptySearchResult.INSTANCE;
        }
        throw new LQQueryException((String)result.get("Message"), responseCode.intValue());
    }
}
