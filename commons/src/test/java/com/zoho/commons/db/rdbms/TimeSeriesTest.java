/*
 * Checks that TimeSeriesDBDataAccess writes single rows, copies the result of a select into
 * another table, and reads back both plain and aggregate queries, all in the zcl_ts database.
 * setUp recreates both tables once for the class. The rollup check reads DBT_TS_ROLLUP with
 * DBTestSupport.rows rather than through the access class, so it sees what the insert-from-select
 * actually stored. The second test clears distdb.url and expects insert to fail with an
 * IllegalStateException.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** On PostgreSQL: time-series writes and reads go to the DistDB database (zcl_ts). */
public class TimeSeriesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        DBTestSupport.setUp(DBTestSupport.POSTGRES);
        // Dropping first lets the class run again: rows left by an earlier run would otherwise add
        // to the values the reads assert.
        DBTestSupport.sql("zcl_ts", "DROP TABLE IF EXISTS DBT_TS_METRIC", "DROP TABLE IF EXISTS DBT_TS_ROLLUP",
                "CREATE TABLE DBT_TS_METRIC (TS BIGINT, VAL INT)", "CREATE TABLE DBT_TS_ROLLUP (TS BIGINT, VAL INT)");
    }

    @Test
    public void writesAndReadsTheTimeSeriesDatabase() throws Exception {
        // Two rows are written: i=1 gives TS 1000 and VAL 10, and i=2 gives TS 2000 and VAL 20.
        for (int i = 1; i <= 2; i++) {
            // A LinkedHashMap keeps the columns in the order they were put, TS then VAL.
            Map<Column, Object> values = new LinkedHashMap<>();
            values.put(Column.getColumn("DBT_TS_METRIC", "TS"), 1000L * i);
            values.put(Column.getColumn("DBT_TS_METRIC", "VAL"), i * 10);
            TimeSeriesDBDataAccess.insert("DBT_TS_METRIC", values);
        }
        SelectQuery recent = new SelectQueryImpl(Table.getTable("DBT_TS_METRIC"));
        recent.addSelectColumn(Column.getColumn("DBT_TS_METRIC", "TS"));
        recent.addSelectColumn(Column.getColumn("DBT_TS_METRIC", "VAL"));
        // TS >= 2000 matches only the second row, so the rollup should receive exactly (2000, 20).
        recent.setCriteria(new Criteria(Column.getColumn("DBT_TS_METRIC", "TS"), 2000L, QueryConstants.GREATER_EQUAL));
        // The target column list TS, VAL pairs in order with the two columns that recent selects.
        TimeSeriesDBDataAccess.insert("DBT_TS_ROLLUP", Arrays.asList("TS", "VAL"), recent);

        SelectQuery all = new SelectQueryImpl(Table.getTable("DBT_TS_METRIC"));
        all.addSelectColumn(Column.getColumn("DBT_TS_METRIC", "VAL"));
        // Ascending sort on TS fixes the read order as 10, then 20.
        all.addSortColumn(new SortColumn(Column.getColumn("DBT_TS_METRIC", "TS"), true));
        try (ZCDataSet ds = TimeSeriesDBDataAccess.getDataSet(all)) {
            assertTrue(ds.next());
            assertEquals(10, ds.getValue(1));
            assertTrue(ds.next());
            assertEquals(20, ds.getValue(1));
            assertFalse(ds.next());
        }
        // The expected row holds 2000L and 20, matching a BIGINT and an INT column.
        assertEquals(Arrays.asList(Arrays.asList(2000L, 20)), DBTestSupport.rows("zcl_ts", "SELECT TS, VAL FROM DBT_TS_ROLLUP"));

        SelectQuery max = new SelectQueryImpl(Table.getTable("DBT_TS_METRIC"));
        // MAX over both metric rows is 20, because the rollup insert wrote to the other table.
        max.addSelectColumn(Column.getColumn("DBT_TS_METRIC", "VAL").maximum());
        try (ZCDataSet ds = TimeSeriesDBDataAccess.getDataSet(max)) {
            assertTrue(ds.next());
            assertEquals(20, ds.getValue(1));
        }
    }

    @Test
    public void missingDistDBSettingsAreReported() throws Exception {
        // clearProperty returns the old value, and the finally block puts it back so other tests
        // still see the setting.
        String url = System.clearProperty("distdb.url");
        try {
            TimeSeriesDBDataAccess.insert("DBT_TS_METRIC", new LinkedHashMap<>());
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("distdb related configs is missing"));
            return;
        } finally {
            System.setProperty("distdb.url", url);
        }
        throw new AssertionError("no error without distdb settings");
    }
}
