/*
 * Administrative bucket operations: counting bucket rows with a database query and purging every
 * bucket the storage service lists.
 */
package com.zoho.commons.file.stratus;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.commons.db.rdbms.DBAccessAPI;
import com.zoho.commons.db.rdbms.ZCDataSet;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.exception.sql.ZCLSQLException;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.util.List;

public class StratusAdminMaintenance {
    
    /**
     * Query and return the bucket count from ZOSBuckets table
     * @return No of buckets
     * @throws ZCLSQLException Propagate select query failure
     */
    protected static Integer getBucketCountBySelectQuery() throws ZCLSQLException {
        SelectQuery query = new SelectQueryImpl(new Table("ZOSBuckets"));
        // Builds SELECT COUNT(BUCKET_ID) FROM ZOSBuckets, which yields a single row.
        query.addSelectColumn(new Column("ZOSBuckets", "BUCKET_ID").count());
        
        // try-with-resources closes the data set on every path, including the early return.
        try(ZCDataSet dataSet = DBAccessAPI.getNoModuleInstance().getDataSet(query)) {
            if(dataSet.next()) {
                // Column index 1 is the count, the only selected column.
                return (Integer) dataSet.getValue(1);
            }
        }
        // Reached only when the result set has no row.
        return -1;
    }
    
    /**
     * Purge all buckets
     * @throws ZCLException When purge fails
     */
    public static void purgeAllBuckets() throws ZCLException {
        try {
            List<ZOSBucket> allBuckets = StratusClientAPI.listAllBuckets();
            for (ZOSBucket bucket : allBuckets) {
                StratusClientAPI.purgeBucket(bucket.getName());
            }
        } catch (ZOSException e) {
            // ZOSException is wrapped as ZCLException, and buckets after the failing one are not
            // purged.
            throw new ZCLException(e);
        }
    }

}
