/*
 * PostgreSQL tests of reads through DBAccessAPI: a locked read, a grouped left join on the slave
 * data source, and a union. The two tables are created and filled once per class, and no test
 * writes to them. read drains and closes any ZCDataSet into row lists. The lock test also captures
 * the SQL logged by AbstractQueryConstructor to check the locking clause.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.zoho.commons.db.rdbms.options.LockType;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.commons.db.rdbms.options.UnionQueryOptions;
import com.zoho.commons.exception.sql.ZCLSQLException;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On PostgreSQL: reads through DBAccessAPI with lock, slave data source and union options. */
public class ReadRowsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        DBTestSupport.setUp(DBTestSupport.POSTGRES);
        // B is dropped before A. The doubled quote in 'b''s' stores the value b's.
        DBTestSupport.sql("zcl", "DROP TABLE IF EXISTS DBT_READ_B", "DROP TABLE IF EXISTS DBT_READ_A",
                "CREATE TABLE DBT_READ_A (ID INT PRIMARY KEY, NAME VARCHAR(20), GRP INT)",
                "CREATE TABLE DBT_READ_B (ID INT PRIMARY KEY, A_ID INT, NOTE VARCHAR(20))",
                "INSERT INTO DBT_READ_A VALUES (1, 'a', 1), (2, 'b''s', 1), (3, 'c', 2)",
                "INSERT INTO DBT_READ_B VALUES (10, 1, 'x'), (11, 1, 'y'), (12, 2, 'z')");
    }

    /**
     * try-with-resources closes the data set even if reading fails; columns are read by 1-based
     * index.
     */
    private static List<List<Object>> read(ZCDataSet ds) throws ZCLSQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (ZCDataSet d = ds) {
            while (d.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= d.getColumnCount(); i++) {
                    row.add(d.getValue(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static SelectQuery namesOfGroup(int group) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DBT_READ_A"));
        query.addSelectColumn(Column.getColumn("DBT_READ_A", "ID"));
        query.addSelectColumn(Column.getColumn("DBT_READ_A", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("DBT_READ_A", "GRP"), group, QueryConstants.EQUAL));
        return query;
    }

    @Test
    public void readsRowsUnderTheRequestedLock() throws Exception {
        List<String> sqls = new ArrayList<>();
        // Setting this logger to FINE and adding a handler captures each logged SQL, which the
        // handler takes from the record's first parameter.
        Logger logger = Logger.getLogger(AbstractQueryConstructor.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                sqls.add(String.valueOf(record.getParameters()[0]));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        SelectQuery query = namesOfGroup(1);
        // Sorting by ID descending gives group 1's rows as 2 then 1.
        query.addSortColumn(new SortColumn(Column.getColumn("DBT_READ_A", "ID"), false));

        List<List<Object>> rows = read(DBAccessAPI.getInstance("dbtest").getDataSet(query, new SelectQueryOptions().setLockType(LockType.EXCLUSIVE_NOWAIT)));

        logger.removeHandler(handler);
        assertEquals(Arrays.asList(Arrays.asList(2, "b's"), Arrays.asList(1, "a")), rows);
        // The last logged SQL must end with the NOWAIT row lock, appended after ORDER BY.
        assertTrue(sqls.toString(), sqls.get(sqls.size() - 1).endsWith("ORDER BY DBT_READ_A.ID DESC FOR UPDATE NOWAIT"));
    }

    @Test
    public void countsOverALeftJoinOnTheSlave() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DBT_READ_A"));
        // A LEFT JOIN keeps row c, which has no B rows. Counting B.ID counts only non-null values,
        // so c gets 0.
        query.addJoin(new Join("DBT_READ_A", "DBT_READ_B", new String[]{"ID"}, new String[]{"A_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("DBT_READ_A", "NAME"));
        query.addSelectColumn(Column.getColumn("DBT_READ_B", "ID").count());
        query.addGroupByColumn(Column.getColumn("DBT_READ_A", "NAME"));
        query.addSortColumn(new SortColumn(Column.getColumn("DBT_READ_A", "NAME"), true));

        List<List<Object>> rows = read(DBAccessAPI.getNoModuleInstance().getDataSet(query, new SelectQueryOptions().setDataSource(DataSource._SLAVE)));

        // a has items 10 and 11, b's has 12 and c has none. The counts are expected as Integer
        // values, sorted by name.
        assertEquals(Arrays.asList(Arrays.asList("a", 2), Arrays.asList("b's", 1), Arrays.asList("c", 0)), rows);
    }

    @Test
    public void unionDropsDuplicateRows() throws Exception {
        // Both sides read group 2. With false as the third argument, the test expects one row, so
        // duplicate rows are dropped.
        UnionQueryImpl union = new UnionQueryImpl(namesOfGroup(2), namesOfGroup(2), false);

        List<List<Object>> rows = read(DBAccessAPI.getNoModuleInstance().getDataSet(union, new UnionQueryOptions()));

        assertEquals(Arrays.asList(Arrays.asList(3, "c")), rows);
    }
}
