/*
 * Reads the ZCL dataspace id from the ZCL_Dataspace table through one lazily created instance;
 * each call runs the query again rather than caching the id.
 */
package com.zoho.commons.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.commons.db.rdbms.DBAccessAPI;
import com.zoho.commons.db.rdbms.ZCDataSet;
import com.zoho.commons.exception.sql.ZCLSQLException;

public class ZCLDataSpaceIDSupplierImpl implements ZCLDataSpaceIDSupplier {

    private static ZCLDataSpaceIDSupplier zclDataSpaceIDSupplier;
    
    public static ZCLDataSpaceIDSupplier getInstance() {
        // The instance is created on the first call and holds no state, so later calls reuse it.
        if (zclDataSpaceIDSupplier == null) {
            zclDataSpaceIDSupplier = new ZCLDataSpaceIDSupplierImpl();
        }
        return zclDataSpaceIDSupplier;
    }
    
    private ZCLDataSpaceIDSupplierImpl() {
        //Singleton class
    }
    
    @Override
    public long getZCLDataspaceID() throws ZCLSQLException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ZCL_Dataspace"));
        selectQuery.addSelectColumn(new Column("ZCL_Dataspace", "ZCL_DATASPACE_ID"));

        // The try-with-resources closes the data set whether the id is returned or the exception
        // is thrown.
        try (ZCDataSet dataSet = DBAccessAPI.getNoModuleInstance().getDataSet(selectQuery)) {
            // Only the first row is read and any further rows are ignored; an empty table raises
            // IllegalStateException.
            if (dataSet.next()) {
                // The cast unboxes the value, so a null column throws NullPointerException and a
                // non-Long value throws ClassCastException.
                return (long) dataSet.getValue("ZCL_DATASPACE_ID");
            } else {
                throw new IllegalStateException("ZCL Dataspace ID not found. Check for data corruptions");
            }
        }
    }

}
