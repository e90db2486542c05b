/*
 * Creates a core_mango table and runs inserts through MangoBeans of each transaction type, some of
 * them ending in an exception. It then checks from outside the library which IDs were kept.
 */
package com.zoho.commons.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.ds.query.Column;
import com.zoho.commons.core.CoreTestHome;
import com.zoho.commons.db.rdbms.DBAccessAPI;
import com.zoho.commons.db.rdbms.enums.TransactionType;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** MangoBean runs code in the transaction its type names, on PostgreSQL. */
public class MangoBeanTest {

    /**
     * Wraps any failure in IllegalStateException so the insert fits in a Runnable.
     */
    static void insert(int id) {
        try {
            DBAccessAPI.getNoModuleInstance().insert("core_mango", Map.of(new Column("core_mango", "ID"), id));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Passes only when work throws IllegalStateException; fail() throws an AssertionError, which
     * the catch does not take.
     */
    static void failing(Runnable work) {
        try {
            work.run();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void commitsOrRollsBackPerTransactionType() throws Exception {
        new CoreTestHome().install();
        CoreTestHome.sql("CREATE TABLE IF NOT EXISTS core_mango (ID INTEGER PRIMARY KEY)", "DELETE FROM core_mango");
        MangoBean required = MangoBean.newBiter("sales", TransactionType._REQUIRES);
        MangoBean requiresNew = MangoBean.newBiter("sales", TransactionType._REQUIRES_NEW);
        MangoBean supports = MangoBean.newBiter("sales");
        MangoBean notSupported = MangoBean.newBiter("sales", TransactionType._NO_SUPPORT);

        required.bite(MangoBeanTest::insert, 1);
        // Inside the outer REQUIRES transaction, SUPPORTS joins it, so 2 and 3 are undone, while
        // REQUIRES_NEW commits 4 on its own and NO_SUPPORT writes 5 without a transaction.
        failing(() -> required.bite(() -> {
            insert(2);
            supports.bite(() -> insert(3));
            requiresNew.bite(() -> insert(4));
            notSupported.bite(() -> insert(5));
            throw new IllegalStateException("rolls back 2 and 3");
        }));
        failing(() -> supports.bite(() -> {
            insert(6);
            throw new IllegalStateException("no transaction: 6 stays");
        }));
        try {
            // A checked exception from sourBite comes out with its message intact and leaves no
            // row 7.
            required.sourBite(() -> {
                insert(7);
                throw new Exception("checked");
            });
            fail();
        } catch (Exception expected) {
            assertEquals("checked", expected.getMessage());
        }
        assertEquals(Integer.valueOf(8), required.sourBite(() -> {
            insert(8);
            return 8;
        }));

        // IDs 2, 3 and 7 are absent; every other insert was kept.
        assertEquals(List.of(1, 4, 5, 6, 8), CoreTestHome.column("SELECT ID FROM core_mango ORDER BY ID"));
        CoreTestHome.sql("DROP TABLE core_mango");
    }
}
