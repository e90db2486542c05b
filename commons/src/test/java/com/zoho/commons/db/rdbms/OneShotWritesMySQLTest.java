/*
 * MariaDB tests of one-shot writes and hinted reads through DBAccessAPI and the query constructor.
 * Before each test both tables are rebuilt with fixed rows: orders 1 and 2 for customer 1 and
 * order 3 for customer 2, with items 10, 11 and 12 pointing at orders 1, 2 and 3. Each test then
 * checks the table contents through DBTestSupport.rows, or the SQL text produced. The read test
 * checks both the rows and the SQL text.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.zoho.commons.db.rdbms.datatype.Series;
import com.zoho.commons.db.rdbms.options.LockType;
import com.zoho.commons.db.rdbms.options.QueryHint;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One-shot writes (and the hints and locks of reads) on MariaDB through QueryConstructorMySQL: upsert, Series,
 * multi-table delete, rename index, a hinted straight-join read under a shared lock.
 */
public class OneShotWritesMySQLTest {

    @BeforeClass
    public static void setUp() throws Exception {
        DBTestSupport.setUp(DBTestSupport.MYSQL);
    }

    @Before
    public void createTables() throws Exception {
        // ITEM is dropped first and both tables are recreated every time, so each test sees the
        // same six rows.
        DBTestSupport.sql("zcl", "DROP TABLE IF EXISTS DBT_MD_ITEM", "DROP TABLE IF EXISTS DBT_MD_ORDER",
                "CREATE TABLE DBT_MD_ORDER (ID INT PRIMARY KEY, CUST INT, NUM BIGINT, INDEX DBT_MD_CUST_IDX (CUST))",
                "CREATE TABLE DBT_MD_ITEM (ID INT PRIMARY KEY, ORDER_ID INT)",
                "INSERT INTO DBT_MD_ORDER VALUES (1, 1, 0), (2, 1, 0), (3, 2, 0)",
                "INSERT INTO DBT_MD_ITEM VALUES (10, 1), (11, 2), (12, 3)");
    }

    @Test
    public void upsertAndSeriesUpdate() throws Exception {
        DBAccessAPI api = DBAccessAPI.getNoModuleInstance();
        Map<Column, Object> insert = new LinkedHashMap<>();
        insert.put(Column.getColumn("DBT_MD_ORDER", "ID"), 3);
        insert.put(Column.getColumn("DBT_MD_ORDER", "CUST"), 7);
        // ID 3 already exists, so the insert conflicts and CUST becomes 9 from the update map, not
        // 7.
        api.upsert("DBT_MD_ORDER", insert, Collections.singletonMap(Column.getColumn("DBT_MD_ORDER", "CUST"), 9));
        UpdateQuery update = new UpdateQueryImpl("DBT_MD_ORDER");
        // Series(100, 5) numbers the matched rows from 100 in steps of 5: ID 2 gets 100 and ID 3
        // gets 105, while ID 1 keeps 0.
        update.setUpdateColumn("NUM", new Series(100, 5));
        update.setCriteria(new Criteria(Column.getColumn("DBT_MD_ORDER", "ID"), 2, QueryConstants.GREATER_EQUAL));

        api.update(update);

        // INT columns compare as Integer and the BIGINT NUM as Long, which is why the expected
        // numbers mix 1 and 0L.
        assertEquals(Arrays.asList(Arrays.asList(1, 1, 0L), Arrays.asList(2, 1, 100L), Arrays.asList(3, 9, 105L)),
                DBTestSupport.rows("zcl", "SELECT ID, CUST, NUM FROM DBT_MD_ORDER ORDER BY ID"));
    }

    @Test
    public void multiTableDeleteEmptiesEachListedAlias() throws Exception {
        ZCLDeleteQueryImpl delete = new ZCLDeleteQueryImpl(Table.getTable("DBT_MD_ORDER", "o"));
        delete.addJoin(new Join(Table.getTable("DBT_MD_ORDER", "o"), Table.getTable("DBT_MD_ITEM", "i"), new String[]{"ID"}, new String[]{"ORDER_ID"}, Join.INNER_JOIN));
        // CUST 1 matches orders 1 and 2, and through the join items 10 and 11.
        delete.setCriteria(new Criteria(Column.getColumn("o", "CUST"), 1, QueryConstants.EQUAL));
        delete.addTable(Table.getTable("DBT_MD_ORDER", "o"));
        // Both aliases are listed, so matched rows are removed from both tables, leaving order 3
        // and item 12.
        delete.addTable(Table.getTable("DBT_MD_ITEM", "i"));

        DBAccessAPI.getNoModuleInstance().delete(delete);

        assertEquals(Arrays.asList(Arrays.asList(3)), DBTestSupport.rows("zcl", "SELECT ID FROM DBT_MD_ORDER"));
        assertEquals(Arrays.asList(Arrays.asList(12)), DBTestSupport.rows("zcl", "SELECT ID FROM DBT_MD_ITEM"));
    }

    @Test
    public void renameIndex() throws Exception {
        DBAccessAPI.getNoModuleInstance().renameIndex("DBT_MD_ORDER", "DBT_MD_CUST_IDX", "DBT_MD_CUSTOMER_IDX");

        // DISTINCT is needed because STATISTICS has one row per indexed column. Excluding PRIMARY
        // leaves only the renamed index.
        assertEquals(Arrays.asList(Arrays.asList("DBT_MD_CUSTOMER_IDX")), DBTestSupport.rows("zcl",
                "SELECT DISTINCT INDEX_NAME FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'DBT_MD_ORDER' AND INDEX_NAME <> 'PRIMARY'"));
    }

    @Test
    public void hintedStraightJoinReadUnderSharedLock() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DBT_MD_ORDER"));
        query.addJoin(new Join("DBT_MD_ORDER", "DBT_MD_ITEM", new String[]{"ID"}, new String[]{"ORDER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DBT_MD_ITEM", "ID"));
        query.setCriteria(new Criteria(Column.getColumn("DBT_MD_ORDER", "CUST"), 2, QueryConstants.EQUAL));
        SelectQueryOptions options = new SelectQueryOptions().setLockType(LockType.SHARED).addStraightJoin();
        // Shared lock, STRAIGHT_JOIN and the fixed-order hint are all combined so that one SQL
        // string shows how each is rendered.
        options.addQueryOptimizerHints(QueryHint.getJoinFixedOrderHint());

        // The SQL text is built separately from running the query and is checked after the read.
        String sql = QueryConstructor.getInstance().getSelectSql(query, options);
        try (ZCDataSet ds = DBAccessAPI.getNoModuleInstance().getDataSet(query, options)) {
            // CUST 2 matches only order 3, whose item is 12.
            assertTrue(ds.next());
            assertEquals(12, ds.getValue(1));
        }
        // The expected prefix includes the exact spacing around the hint comment. sql is passed as
        // the message so a failure shows the text produced.
        assertTrue(sql, sql.startsWith("SELECT /*+  JOIN_FIXED_ORDER() */  STRAIGHT_JOIN `DBT_MD_ITEM`.`ID`") && sql.endsWith(" LOCK IN SHARE MODE"));
    }
}
