/*
 * PostgreSQL tests of one-shot writes through DBAccessAPI: insert, upsert, update by criteria,
 * insert-from-select, delete and Series numbering. Both tables are recreated before each test.
 * values builds the column maps for DBT_WRITE, and table reads a whole table in ID order for
 * comparison. The second test also checks that Series numbers only the matched rows, in key order.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.zoho.commons.db.rdbms.datatype.Series;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** On PostgreSQL: one-shot inserts, upsert, updates with Series numbering and delete. */
public class OneShotWritesTest {
    private static final String T = "DBT_WRITE";

    @BeforeClass
    public static void setUp() throws Exception {
        DBTestSupport.setUp(DBTestSupport.POSTGRES);
    }

    @Before
    public void createTables() throws Exception {
        DBTestSupport.sql("zcl", "DROP TABLE IF EXISTS DBT_WRITE", "DROP TABLE IF EXISTS DBT_WRITE_COPY",
                "CREATE TABLE DBT_WRITE (ID INT PRIMARY KEY, NAME VARCHAR(20), NUM BIGINT)",
                "CREATE TABLE DBT_WRITE_COPY (ID INT PRIMARY KEY, NAME VARCHAR(20))");
    }

    /**
     * Arguments alternate column name and value, always on DBT_WRITE; an odd count throws
     * ArrayIndexOutOfBoundsException. LinkedHashMap keeps the columns in argument order.
     */
    private static Map<Column, Object> values(Object... columnsAndValues) {
        Map<Column, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            map.put(Column.getColumn(T, (String) columnsAndValues[i]), columnsAndValues[i + 1]);
        }
        return map;
    }

    private static List<List<Object>> table(String name) throws Exception {
        // Ordered by ID so the row lists compare stably.
        return DBTestSupport.rows("zcl", "SELECT * FROM " + name + " ORDER BY ID");
    }

    @Test
    public void insertsUpsertsUpdatesAndDeletes() throws Exception {
        DBAccessAPI api = DBAccessAPI.getNoModuleInstance();
        // The quote in the name checks that values are escaped or bound, not pasted into the SQL.
        api.insert(T, values("ID", 1, "NAME", "o'neil", "NUM", 5L));
        // No row 2 exists yet, so this inserts NAME new and the update map is not applied.
        api.upsert(T, values("ID", 2, "NAME", "new"), values("NAME", "ignored"));
        // Now ID 2 conflicts, so NAME changes to upd.
        api.upsert(T, values("ID", 2, "NAME", "new"), values("NAME", "upd"));
        api.update(T, values("NUM", 9L), new Criteria(Column.getColumn(T, "ID"), 2, QueryConstants.EQUAL));

        SelectQuery select = new SelectQueryImpl(Table.getTable(T));
        select.addSelectColumn(Column.getColumn(T, "ID"));
        select.addSelectColumn(Column.getColumn(T, "NAME"));
        // Copies both rows before the delete below, so the copy table keeps row 1.
        api.insert("DBT_WRITE_COPY", Arrays.asList("ID", "NAME"), select);
        // Deleting by the quoted name leaves only row 2 with upd and NUM 9.
        api.delete(T, new Criteria(Column.getColumn(T, "NAME"), "o'neil", QueryConstants.EQUAL));

        assertEquals(Arrays.asList(Arrays.asList(2, "upd", 9L)), table(T));
        assertEquals(Arrays.asList(Arrays.asList(1, "o'neil"), Arrays.asList(2, "upd")), table("DBT_WRITE_COPY"));
    }

    @Test
    public void seriesNumbersOnlyTheUpdatedRowsInKeyOrder() throws Exception {
        // Raw fixture rows with NAME left null and NUM 0.
        DBTestSupport.sql("zcl", "INSERT INTO DBT_WRITE (ID, NUM) VALUES (1, 0), (2, 0), (3, 0), (4, 0)");
        UpdateQuery update = new UpdateQueryImpl(T);
        update.setUpdateColumn("NUM", new Series(100, 5));
        // Only IDs 3 and 4 match, so they get 100 and 105 while 1 and 2 stay 0.
        update.setCriteria(new Criteria(Column.getColumn(T, "ID"), new Integer[]{3, 4}, QueryConstants.IN));

        DBAccessAPI.getNoModuleInstance().update(update);

        assertEquals(Arrays.asList(Arrays.asList(1, 0L), Arrays.asList(2, 0L), Arrays.asList(3, 100L), Arrays.asList(4, 105L)),
                DBTestSupport.rows("zcl", "SELECT ID, NUM FROM DBT_WRITE ORDER BY ID"));

        UpdateQuery all = new UpdateQueryImpl(T);
        // With no criteria every row is numbered: 10, 20, 30, 40 in ID order.
        all.setUpdateColumn("NUM", new Series(10, 10));
        DBAccessAPI.getNoModuleInstance().update(all);
        assertEquals(Arrays.asList(Arrays.asList(1, 10L), Arrays.asList(2, 20L), Arrays.asList(3, 30L), Arrays.asList(4, 40L)),
                DBTestSupport.rows("zcl", "SELECT ID, NUM FROM DBT_WRITE ORDER BY ID"));
    }
}
