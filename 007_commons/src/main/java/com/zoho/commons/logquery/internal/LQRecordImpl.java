package com.zoho.commons.logquery.internal;

import com.zoho.commons.logquery.LQRecord;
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
 * One page of results plus the query that produced it. The iterator uses that query to fetch later
 * pages.
 */
public class LQRecordImpl implements LQRecord {

    /*
        recordList - list of logs for the queried page.
        logQuery - actual query for this iterator.
     */

    private List<LogRecord> recordList;
    private LQQueryImpl logQuery;

    /**
     * Each call starts a new iterator at the first record of this page. All of these iterators
     * share logQuery and its page counter.
     */
    public LQRecordImpl.Iterator getRecordIterator() {
        return new LQRecordImpl.Iterator (this.recordList);
    }

    public final class Iterator implements LQRecord.Iterator {

        /*
            lqLogs - list of logs retrieved for required page.
            This will be replaced with the logs received when the pagination occurs.
            currPosition - index of the currently processing log.
         */

        private List<LogRecord> lqLogs;
        private int currPosition;

        Iterator( List<LogRecord> lqLogs) {
            this.lqLogs = lqLogs;
            this.currPosition = 0;
        }

        /**
         * Will check whether the query has the next record or not.
         * This will also handle the iteration of paginations from backend itself.
         *
         * @return true if another {@link LogRecord} is available.
         *
         * @throws LQException If any exception raises.
         */

        public boolean hasNext() throws LQException {

            if (this.currPosition == this.lqLogs.size()) {

                // A page shorter than logsPerFetch is taken as the last one, so no further request
                // is made. A full final page costs one more request, which comes back empty.
                if (this.lqLogs.size() < logQuery.getLogsPerFetch()) {
                    return false;
                }

                // The counter is raised before the call so the request asks for the next range.
                logQuery.incrementFetchCount();
                JSONObject json = LQHttpHandler.executeGet (logQuery);
                LQRecordImpl result = getJsonAsResult (json, logQuery);

                this.lqLogs = Collections.unmodifiableList (result.getRecordList());
                this.currPosition = 0;
            }

            return this.currPosition < lqLogs.size();
        }

        /**
         * Equivalent to {@link java.util.Iterator#next()} method.
         *
         * @return the next {@link LogRecord}.
         *
         * @throws LQException If any exps raises.
         */

        public LogRecord next() throws LQException {

            // hasNext may fetch the next page. Past the end this throws LQQueryException, not
            // NoSuchElementException.
            if ( hasNext() ) {
                return this.lqLogs.get (this.currPosition++);
            }

            throw new LQQueryException ("No Logs to Show.");
        }
    }

    public List<LogRecord> getRecordList() {
        return this.recordList;
    }

    public void setRecordList(List<LogRecord> recordList) {
        this.recordList = Collections.unmodifiableList (recordList);
    }

    public void setLogQuery( LQQueryImpl queryImpl ) {
        this.logQuery =  queryImpl;
    }

    static LQRecordImpl getJsonAsResult ( JSONObject result, LQQueryImpl logQuery ) throws LQException {

        // Uses Integer.equals, so only an integer 0 counts as success; any other value or type is
        // treated as an error. A missing ErrorCode throws JSONException.
        if ( !result.get ("ErrorCode").equals(LQConstants.SuccessCode.QUERY_SEARCH.getValue() ) ) {
            throw new LQQueryException( (String)result.get ("Message"), (int)result.get ("ErrorCode"));
        }

        LQRecordImpl lqRecord = new LQRecordImpl();
        lqRecord.setLogQuery(logQuery);

        // A missing docs array throws JSONException. An empty array yields an empty page.
        JSONArray jsonArray = result.getJSONArray("docs");

        final List<LogRecord> logRecords = new ArrayList<>();

        for ( int index = 0; index < jsonArray.length(); index++ ) {
            final JSONObject jsonLog = jsonArray.getJSONObject (index);
            LogRecordImpl lqLog = new LogRecordImpl(jsonLog);
            logRecords .add (lqLog);
        }

        lqRecord.setRecordList (logRecords);

        return lqRecord;
    }
}
