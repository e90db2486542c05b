/*
 * Checks DBUtil.getNextGeneratedId on a BIGSERIAL column. Two calls return consecutive values, and
 * a later plain INSERT takes the value after both, so each call consumes one value from the
 * column's sequence. A column with no generator is refused with a ZCLException whose message names
 * the column.
 */
package com.zoho.commons.db.rdbms.util;

import com.zoho.commons.db.rdbms.DBTestSupport;
import com.zoho.commons.exception.ZCLException;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On PostgreSQL: next generated id from the column's sequence, without inserting. */
public class DBUtilTest {

    @BeforeClass
    public static void setUp() throws Exception {
        DBTestSupport.setUp(DBTestSupport.POSTGRES);
        // BIGSERIAL gives ID a backing sequence. NAME has none, which the second test relies on.
        DBTestSupport.sql("zcl", "DROP TABLE IF EXISTS DBT_SEQ", "CREATE TABLE DBT_SEQ (ID BIGSERIAL PRIMARY KEY, NAME VARCHAR(20))");
    }

    @Test
    public void nextGeneratedIdsIncreaseAndInsertsContinueAfterThem() throws Exception {
        long first = DBUtil.getNextGeneratedId("DBT_SEQ", "ID");
        long second = DBUtil.getNextGeneratedId("DBT_SEQ", "ID");
        // The insert gives no ID, so the sequence supplies it.
        DBTestSupport.sql("zcl", "INSERT INTO DBT_SEQ (NAME) VALUES ('x')");

        assertEquals(first + 1, second);
        // This is the only row the class inserts into the fresh table, so get(0).get(0) is its ID.
        // second + 1 shows the ids handed out earlier are not reused.
        assertEquals(second + 1, DBTestSupport.rows("zcl", "SELECT ID FROM DBT_SEQ").get(0).get(0));
    }

    @Test
    public void columnWithoutGeneratorIsRefused() {
        try {
            DBUtil.getNextGeneratedId("DBT_SEQ", "NAME");
        } catch (ZCLException expected) {
            assertTrue(expected.getMessage().startsWith("UniqueValueGeneration not available for column NAME"));
            return;
        }
        // Reached only if getNextGeneratedId returned without throwing.
        throw new AssertionError("no error for a column without generator");
    }
}
