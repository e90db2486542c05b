/*
 * PostgreSQL tests of the prepared statement types that DBAccessAPI returns: insert with a batch
 * limit, update, delete, select, upsert, and a failing batch. The table is recreated before each
 * test. columns builds the ordered column sets whose order sets the parameter indexes. count reads
 * through its own connection, so it sees only committed rows.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.commons.db.rdbms.enums.BasicDataType;
import com.zoho.commons.db.rdbms.options.WriteQueryOptions;
import com.zoho.commons.exception.sql.BatchUpdateException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** On PostgreSQL: prepared and batched statements through DBAccessAPI. */
public class PreparedStatementsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        DBTestSupport.setUp(DBTestSupport.POSTGRES);
    }

    @Before
    public void createTable() throws Exception {
        DBTestSupport.sql("zcl", "DROP TABLE IF EXISTS DBT_PS", "CREATE TABLE DBT_PS (ID BIGINT PRIMARY KEY, NAME VARCHAR(20))");
    }

    /**
     * LinkedHashSet keeps the given order, which is the order of the statement's parameters.
     */
    private static LinkedHashSet<Column> columns(String... names) {
        LinkedHashSet<Column> set = new LinkedHashSet<>();
        for (String name : names) {
            set.add(Column.getColumn("DBT_PS", name));
        }
        return set;
    }

    private static long count() throws Exception {
        // PostgreSQL returns COUNT(*) as a bigint, hence the cast to Long.
        return (Long) DBTestSupport.rows("zcl", "SELECT COUNT(*) FROM DBT_PS").get(0).get(0);
    }

    @Test
    public void batchesFlushAtTheLimitAndStatementsBindValues() throws Exception {
        DBAccessAPI api = DBAccessAPI.getInstance("dbtest");
        // With a batch limit of 2, the second addBatch sends the batch itself. count then sees 2
        // rows before executeBatch sends the third.
        try (InsertStatement insert = api.getInsertStatement("DBT_PS", columns("ID", "NAME"), new WriteQueryOptions().setBatchLimit(2))) {
            for (long id = 1; id <= 3; id++) {
                insert.setValue(1, BasicDataType.BIGINT, id);
                insert.setValue(2, BasicDataType.CHAR, "n" + id);
                insert.addBatch();
            }
            assertEquals(2, count());
            insert.executeBatch();
        }
        assertEquals(3, count());

        // Parameter indexes run through the SET columns first (1 is NAME) and then the criteria (2
        // is ID); ID >= 2 matches rows 2 and 3.
        try (UpdateStatement update = api.getUpdateStatement("DBT_PS", columns("NAME"), new Criteria(Column.getColumn("DBT_PS", "ID"), QueryConstants.PREPARED_STMT_CONST, QueryConstants.GREATER_EQUAL))) {
            update.setValue(1, BasicDataType.CHAR, "late");
            update.setValue(2, BasicDataType.BIGINT, 2L);
            assertEquals(2, update.executeUpdate());
        }
        // Removes row 3, leaving rows 1 and 2.
        try (DeleteStatement delete = api.getDeleteStatement("DBT_PS", new Criteria(Column.getColumn("DBT_PS", "ID"), QueryConstants.PREPARED_STMT_CONST, QueryConstants.EQUAL))) {
            delete.setValue(1, BasicDataType.BIGINT, 3L);
            assertEquals(1, delete.executeUpdate());
        }

        SelectQuery query = new SelectQueryImpl(Table.getTable("DBT_PS"));
        query.addSelectColumn(Column.getColumn("DBT_PS", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("DBT_PS", "ID"), QueryConstants.PREPARED_STMT_CONST, QueryConstants.EQUAL));
        try (SelectStatement select = api.getSelectStatement(query)) {
            // Row 2 was renamed late by the update above and is the only row with ID 2.
            select.setValue(1, BasicDataType.BIGINT, 2L);
            try (ZCDataSet ds = select.executeQuery()) {
                assertTrue(ds.next());
                assertEquals("late", ds.getValue(1));
                assertFalse(ds.next());
            }
        }
    }

    @Test
    public void upsertStatementInsertsThenUpdates() throws Exception {
        // The upsert's parameters are the insert columns first (1 ID, 2 NAME) and then the update
        // columns (3 NAME).
        try (UpsertStatement upsert = DBAccessAPI.getNoModuleInstance().getUpsertStatement("DBT_PS", columns("ID", "NAME"), columns("NAME"))) {
            for (String name : new String[]{"first", "second"}) {
                upsert.setValue(1, BasicDataType.BIGINT, 7L);
                upsert.setValue(2, BasicDataType.CHAR, name);
                upsert.setValue(3, BasicDataType.CHAR, name);
                // The first pass inserts row 7 as first, and the second conflicts on the key and
                // updates NAME to second.
                upsert.executeUpdate();
            }
        }
        assertEquals(Arrays.asList(Arrays.asList(7L, "second")), DBTestSupport.rows("zcl", "SELECT ID, NAME FROM DBT_PS"));
    }

    @Test
    public void duplicateKeyInABatchIsABatchUpdateException() throws Exception {
        // Both batched rows use key 1, so executeBatch must fail.
        try (InsertStatement insert = DBAccessAPI.getNoModuleInstance().getInsertStatement("DBT_PS", columns("ID", "NAME"))) {
            for (int i = 0; i < 2; i++) {
                insert.setValue(1, BasicDataType.BIGINT, 1L);
                insert.setValue(2, BasicDataType.CHAR, "dup");
                insert.addBatch();
            }
            insert.executeBatch();
            // Reached only if the duplicate key was accepted.
            fail("duplicate key accepted");
        } catch (BatchUpdateException expected) {
            // The program's BatchUpdateException must wrap the JDBC one as its cause.
            assertTrue(expected.getCause() instanceof java.sql.BatchUpdateException);
        }
    }
}
