package com.zoho.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zoho.commons.core.CoreTestHome;

import java.util.List;

import org.junit.Test;

/** CORE-11: the dataspace id read from ZCL_Dataspace (schema shipped with the main code) on PostgreSQL. */
public class ZCLDataSpaceIDSupplierTest {

    @Test
    public void readsTheDataspaceId() throws Exception {
        new CoreTestHome().install();
        CoreTestHome.schema("schema/core-postgres.sql");
        List<Object> existing = CoreTestHome.column("SELECT ZCL_DATASPACE_ID FROM ZCL_Dataspace");
        CoreTestHome.sql("DELETE FROM ZCL_Dataspace");
        try {
            ZCLDataSpaceIDSupplier.getInstance().getZCLDataspaceID();
            fail();
        } catch (IllegalStateException expected) {
        }
        CoreTestHome.sql("INSERT INTO ZCL_Dataspace (ZCL_DATASPACE_ID) VALUES (9000000000042)");
        assertEquals(9000000000042L, ZCLDataSpaceIDSupplier.getInstance().getZCLDataspaceID());
        CoreTestHome.sql("DELETE FROM ZCL_Dataspace");
        for (Object id : existing) {
            CoreTestHome.sql("INSERT INTO ZCL_Dataspace (ZCL_DATASPACE_ID) VALUES (" + id + ")");
        }
    }
}
