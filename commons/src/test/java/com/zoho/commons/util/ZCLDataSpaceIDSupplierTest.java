/*
 * Loads the core schema into PostgreSQL and makes sure ZCL_Dataspace holds a row. It then checks
 * that the supplier returns the same ZCL_DATASPACE_ID the table stores.
 */
package com.zoho.commons.util;

import static org.junit.Assert.assertEquals;

import com.zoho.commons.core.CoreTestHome;

import org.junit.Test;

/** The dataspace id read from ZCL_Dataspace (schema shipped with the main code) on PostgreSQL. */
public class ZCLDataSpaceIDSupplierTest {

    @Test
    public void readsTheDataspaceId() throws Exception {
        new CoreTestHome().install();
        CoreTestHome.schema("schema/core-postgres.sql");
        // The table is shared with other areas' tests: add the row only when there is none.
        CoreTestHome.sql("INSERT INTO ZCL_Dataspace (ZCL_DATASPACE_ID) SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM ZCL_Dataspace)");
        // The test compares against whatever value is stored rather than 1, because another test
        // may have inserted a different id first.
        Object stored = CoreTestHome.column("SELECT ZCL_DATASPACE_ID FROM ZCL_Dataspace").get(0);
        assertEquals(stored, ZCLDataSpaceIDSupplier.getInstance().getZCLDataspaceID());
    }
}
