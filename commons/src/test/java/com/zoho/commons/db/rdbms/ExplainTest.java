/*
 * MariaDB tests of the EXPLAIN support. The class setup switches the settings to MySQL and creates
 * a two-row table once for both tests. byId builds a single-table read with a range condition on
 * the primary key. The first test reads the plan as JSON and checks values by position. The second
 * passes only if EXPLAIN ANALYZE comes back as a ZCLSQLException.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.commons.db.rdbms.enums.ExplainResultColumn;
import com.zoho.commons.db.rdbms.explain.ExplainRow;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.exception.sql.ZCLSQLException;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On MariaDB: EXPLAIN rows as JSON. EXPLAIN ANALYZE needs MySQL 8.0.18+: MariaDB rejects the
 * statement, which the program reports as a ZCLSQLException (its parser is tested on MySQL plan
 * text in ExplainAnalyzeParserMySQLTest).
 */
public class ExplainTest {

    @BeforeClass
    public static void setUp() throws Exception {
        DBTestSupport.setUp(DBTestSupport.MYSQL);
        DBTestSupport.sql("zcl", "DROP TABLE IF EXISTS DBT_EXPLAIN", "CREATE TABLE DBT_EXPLAIN (ID INT PRIMARY KEY, NAME VARCHAR(20))",
                "INSERT INTO DBT_EXPLAIN VALUES (1, 'a'), (2, 'b')");
    }

    private static SelectQuery byId() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DBT_EXPLAIN"));
        query.addSelectColumn(Column.getColumn("DBT_EXPLAIN", "NAME"));
        // A range condition on the primary key. The test below expects PRIMARY at position 6 of
        // the plan row.
        query.setCriteria(new Criteria(Column.getColumn("DBT_EXPLAIN", "ID"), 1, QueryConstants.GREATER_EQUAL));
        return query;
    }

    @Test
    public void explainRowsAsJson() throws Exception {
        Iterator<ExplainRow> rows = DBAccessAPI.getNoModuleInstance().getExplainData(byId(), new SelectQueryOptions());

        assertTrue(rows.hasNext());
        JSONArray row = rows.next().toJSONArray();
        // A single-table read gives exactly one plan row.
        assertFalse(rows.hasNext());
        // The JSON array must have one entry for each name in the column list.
        assertEquals(ExplainResultColumn.COLUMN_NAMES_AS_JSON_ARR.length(), row.length());
        // Compared with 1L, so the id must arrive in the JSON as a Long, not an Integer.
        assertEquals(1L, row.get(0));
        assertEquals("SIMPLE", row.get(1));
        assertEquals("DBT_EXPLAIN", row.get(2));
        assertEquals("PRIMARY", row.get(6));
    }

    @Test(expected = ZCLSQLException.class)
    public void explainAnalyzeIsRejectedByMariaDB() throws Exception {
        DBAccessAPI.getNoModuleInstance().getExplainAnalyze(byId(), new SelectQueryOptions());
    }
}
