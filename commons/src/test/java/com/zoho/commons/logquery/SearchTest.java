/*
 * Searches records put into a project through the query builder, identifying each returned record
 * by its n value. Each test makes its own project through projectWithRecords, all sharing the one
 * requests log type created in setUp, so every project holds the same seven records. The tests
 * cover descending order with small fetches, a chosen page, a time window, the raw JSON result, an
 * iterator that runs into a deleted project, and two kinds of refused query.
 */
package com.zoho.commons.logquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.exception.LQQueryException;
import com.zoho.commons.logquery.internal.LQConstants.LogTypeCategory;
import com.zoho.commons.logquery.internal.LQConstants.QuerySortOrder;
import com.zoho.logs.server.LogServer;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Search with time window, order and paging; raw result. */
public class SearchTest {

    /**
     * The lq5- prefix and start time keep names apart from other classes and runs; dropProjects
     * deletes them all after the class.
     */
    private static final String PREFIX = "lq5-" + System.currentTimeMillis() + "-";
    /** Records i = 0..6 stand at BASE + i minutes; even ones have status 500, odd ones 200. */
    private static final LocalDateTime BASE = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusMinutes(30);
    /**
     * Matches only the even records; with n = 0..6 that is 0, 2, 4 and 6, four in all.
     */
    private static final String ERRORS = "logtype=\"requests\" and status=500";
    private static LogType requests;

    @BeforeClass
    public static void setUp() throws Exception {
        // The returned server is not kept, because every assertion here goes through the library.
        LQTestSupport.start(null);
        LQAccessAPI.getLogTypeManager().getLogTypeCreator().withName("requests").withType(LogTypeCategory.COMMON).create();
        requests = LQAccessAPI.getLogTypeManager().getLogType("requests");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        LQTestSupport.dropProjects(PREFIX);
    }

    private static LQProject projectWithRecords(String name) throws Exception {
        LQAccessAPI.getProjectManager().getProjectCreator().withName(PREFIX + name).create();
        LQProject project = LQAccessAPI.getProjectManager().getProject(PREFIX + name);
        // Ten retention and searchable days easily cover records stamped about half an hour before
        // the run.
        project.getLogTypeAssociationManager().withLogType(requests).withStorageRetentionDays(10).withSearchableDays(10).associate();
        List<LogRecord> records = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // BASE plus i minutes is converted in the system time zone to epoch milliseconds and
            // stored under LogServer.TIMESTAMP.
            long time = BASE.plusMinutes(i).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            records.add(LogRecord.builder().setInt("n", i).setInt("status", i % 2 == 0 ? 500 : 200)
                    .setLong(LogServer.TIMESTAMP, time).build());
        }
        // All seven records go in with a single put call.
        project.put(requests, records);
        return project;
    }

    private static List<Integer> all(LQSearchResult result) throws Exception {
        List<Integer> seen = new ArrayList<>();
        // Drains the iterator across as many fetches as needed and keeps only each record's n.
        result.getRecordIterator().forEachRemaining(r -> seen.add(r.getInt("n")));
        return seen;
    }

    @Test
    public void searchPagesOrdersAndWindows() throws Exception {
        LQProject project = projectWithRecords("api");
        // BASE minus 1 to BASE plus 10 minutes holds all seven records; at 2 per fetch the four
        // errors take two fetches, and DESC gives 6, 4, 2, 0.
        LQSearchResult errors = project.getQueryBuilder().query(ERRORS).fromDate(BASE.minusMinutes(1)).toDate(BASE.plusMinutes(10))
                .withLogsPerFetch(2).withOrder(QuerySortOrder.DESC).execute();
        assertEquals(4, errors.getRecordCount());
        assertEquals(List.of(6, 4, 2, 0), all(errors));

        LQSearchResult page2 = project.getQueryBuilder().query(ERRORS).fromDate(BASE.minusMinutes(1)).toDate(BASE.plusMinutes(10))
                .withLogsPerFetch(2).withPageId(2).execute();
        assertEquals(List.of(4, 6), all(page2));

        LQSearchResult window = project.getQueryBuilder().query("logtype=\"requests\"").fromDate(BASE.plusMinutes(2)).toDate(BASE.plusMinutes(4))
                .withLogsPerFetch(10).execute();
        assertEquals(List.of(2, 3, 4), all(window));

        // getRawResult returns the server's JSON: numFound is the total match count and docs the
        // records themselves, here all four with n = 0 first.
        JSONObject raw = project.getQueryBuilder().query(ERRORS).fromDate(BASE.minusMinutes(1)).toDate(BASE.plusMinutes(10)).getRawResult();
        assertEquals(4, raw.getInt("numFound"));
        assertEquals(4, raw.getJSONArray("docs").length());
        assertEquals(0, raw.getJSONArray("docs").getJSONObject(0).getInt("n"));
    }

    @Test
    public void pagingIntoAPageThatIsGoneEndsTheIteration() throws Exception {
        LQProject project = projectWithRecords("gone");
        LQSearchResult.Iterator it = project.getQueryBuilder().query(ERRORS).fromDate(BASE.minusMinutes(1)).toDate(BASE.plusMinutes(10))
                .withLogsPerFetch(2).execute().getRecordIterator();
        assertEquals(0, (int) it.next().getInt("n"));
        assertEquals(2, (int) it.next().getInt("n"));
        // the server no longer has the project's index: the next page answers "index not available"
        LQAccessAPI.getProjectManager().deleteProject(project);
        // Once the next page cannot be served, hasNext returns false rather than throwing.
        assertFalse(it.hasNext());
    }

    @Test
    public void badQueriesAreRefused() throws Exception {
        LQProject project = projectWithRecords("bad");
        try {
            // Malformed query text must surface as LQQueryException carrying error code 1702.
            project.getQueryBuilder().query("status =").fromDate(BASE).toDate(BASE.plusMinutes(1)).execute();
            fail("a query the server cannot read must fail");
        } catch (LQQueryException expected) {
            assertEquals(1702, expected.getErrorCode());
        }
        try {
            // A from date later than the to date raises IllegalArgumentException, not
            // LQQueryException.
            project.getQueryBuilder().query("*").fromDate(BASE.plusMinutes(1)).toDate(BASE).execute();
            fail("a window ending before it starts must be refused before any request");
        } catch (IllegalArgumentException expected) {
        }
    }
}
