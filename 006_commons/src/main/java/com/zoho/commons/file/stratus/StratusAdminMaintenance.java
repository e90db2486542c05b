/*
 * Maintenance helpers that count rows in the ZOSBuckets table and purge every bucket through the
 * storage client.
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
     * Runs SELECT COUNT(BUCKET_ID) on ZOSBuckets, which counts rows with a non-null BUCKET_ID.
     */
    protected static Integer getBucketCountBySelectQuery() throws ZCLSQLException {
        SelectQuery selectQuery=new SelectQueryImpl(new Table("ZOSBuckets"));
        selectQuery.addSelectColumn(new Column(
                "ZOSBuckets",
                "BUCKET_ID").count());

        // try-with-resources closes the data set on both the return path and the exception path.
        try (ZCDataSet dataSet = DBAccessAPI.getNoModuleInstance().getDataSet(selectQuery)) {
            if (dataSet.next()) {
                return (Integer) dataSet.getValue(1);
            }
        }
        // Gives -1 only when the query returns no row.
        return -1;
    }

    public static void purgeAllBuckets() throws ZCLException {
        try {
            List<ZOSBucket> allBuckets = StratusClientAPI.listAllBuckets();
            // Purges buckets by name one at a time, in list order.
            for (ZOSBucket allBucket : allBuckets) {
                StratusClientAPI.purgeBucket(allBucket.getName());
            }
        } catch (ZOSException e) {
            // A ZOSException ends the loop, so buckets after the failing one stay unpurged; the
            // cause is wrapped in a ZCLException.
            throw new ZCLException(e);
        }
    }
}
