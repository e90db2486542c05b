/*
 * Interface whose static getInstance returns the lazily created ZCLDataSpaceIDSupplierImpl
 * instance, which reads the dataspace id from the database.
 */
package com.zoho.commons.util;

import com.zoho.commons.exception.sql.ZCLSQLException;

public interface ZCLDataSpaceIDSupplier {
    
    public static ZCLDataSpaceIDSupplier getInstance() {
        return ZCLDataSpaceIDSupplierImpl.getInstance();
    }
    
    public long getZCLDataspaceID() throws ZCLSQLException;
}
