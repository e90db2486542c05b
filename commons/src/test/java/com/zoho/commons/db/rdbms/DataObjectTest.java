/*
 * PostgreSQL tests of DataObject reads and writes through DBAccessAPI. The class setup must run
 * before any program class loads its settings. The table is dropped and recreated before each
 * test, so every test starts empty with a fresh BIGSERIAL sequence. One test inserts, reads back
 * by ID and by name, renames and updates. The other writes inside a TransactionManager transaction
 * and checks visibility before and after rollback.
 */
package com.zoho.commons.db.rdbms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.transaction.TransactionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** On PostgreSQL: DataObject reads and writes through DBAccessAPI, in and out of a transaction. */
public class DataObjectTest {
    private static final String T = "DBT_DO_PROJECT";

    @BeforeClass
    public static void setUp() throws Exception {
        DBTestSupport.setUp(DBTestSupport.POSTGRES);
    }

    @Before
    public void createTable() throws Exception {
        // Recreating the table per test keeps rows from one test from matching the other test's
        // name queries.
        DBTestSupport.sql("zcl", "DROP TABLE IF EXISTS DBT_DO_PROJECT", "CREATE TABLE DBT_DO_PROJECT (ID BIGSERIAL PRIMARY KEY, NAME VARCHAR(20))");
    }

    private static DataObject newProject(String name) {
        // Only NAME is set; ID is left for the database's BIGSERIAL to fill.
        WritableDataObject dataObject = new WritableDataObject();
        Row row = new Row(T);
        row.set("NAME", name);
        dataObject.addRow(row);
        return dataObject;
    }

    private static SelectQuery byName(String name) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(T));
        query.addSelectColumn(Column.getColumn(T, "*"));
        query.setCriteria(new Criteria(Column.getColumn(T, "NAME"), name, QueryConstants.EQUAL));
        return query;
    }

    @Test
    public void newRowIsPersistedAndReadBackThenUpdated() throws Exception {
        DBAccessAPI api = DBAccessAPI.getNoModuleInstance();
        DataObject written = api.update(newProject("alpha"));
        // The ID is read from the DataObject returned by update, not the one passed in, so this
        // checks that the generated key is written back.
        Long id = written.getRow(T).getLong("ID");
        assertNotNull(id);

        Row read = api.getDataObject(T, new Criteria(Column.getColumn(T, "ID"), id, QueryConstants.EQUAL)).getRow(T);
        assertEquals("alpha", read.get("NAME"));
        // Read in a new transaction and then renamed, so the following update must find the row by
        // its key; the check on the next lines compares IDs to confirm the same row changed.
        DataObject readDO = api.getDataObject(byName("alpha"), TransactionType._REQUIRES_NEW);
        readDO.getRow(T).set("NAME", "beta");
        api.update(readDO);

        assertEquals(id, api.getDataObject(byName("beta")).getRow(T).getLong("ID"));
    }

    @Test
    public void writesInARolledBackTransactionAreGone() throws Exception {
        DBAccessAPI api = DBAccessAPI.getNoModuleInstance();
        TransactionManager tm = DataAccess.getTransactionManager();
        tm.begin();
        try {
            api.update(newProject("inside"));
            // Inside the open transaction, the default read sees the uncommitted row.
            assertFalse(api.getDataObject(byName("inside")).isEmpty());
            // A _NO_SUPPORT read runs outside the transaction and so must not see the uncommitted
            // insert.
            assertTrue(api.getDataObject(byName("inside"), TransactionType._NO_SUPPORT).isEmpty());
        } finally {
            // Rolling back in finally keeps a failed assertion from leaving the transaction open
            // on this thread.
            tm.rollback();
        }
        assertTrue(api.getDataObject(byName("inside")).isEmpty());
    }
}
