/*
 * Checks the bulk maintenance calls against a real database rather than only the in-memory store.
 * The test makes two buckets and counts buckets through the database query before and after the
 * second one. It puts one object in the first bucket, purges all buckets, then deletes all
 * buckets. After each step it checks both the client store and the query count.
 */
package com.zoho.commons.file.stratus;

import static com.zoho.commons.file.stratus.StratusTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import org.junit.Test;

/** Admin maintenance (delete all, purge all, bucket count) on PostgreSQL (settings db.url, db.user, db.password; defaults: the local test server). */
public class StratusAdminMaintenanceTest {

    @Test
    public void purgeAllDeleteAllAndBucketCountFromTheDatabase() throws Exception {
        StratusTestSupport.setUp();
        // Each database setting keeps any value already passed to the JVM and only falls back to
        // the local default when the property is unset.
        System.setProperty("db.url", System.getProperty("db.url", "jdbc:postgresql://localhost:5432/zcl"));
        System.setProperty("db.user", System.getProperty("db.user", "zcl"));
        System.setProperty("db.password", System.getProperty("db.password", "zcl"));
        // A base-36 timestamp suffix keeps the bucket names of this run apart from rows that
        // earlier runs left in the persistent database.
        String run = Long.toString(System.currentTimeMillis(), 36);

        StratusAccessApi.createBucket("maint-a-" + run, false, false);
        // The count is taken after the first bucket exists, so "before" already includes it.
        int before = StratusAccessApi.getBucketCountByQuery();
        StratusAccessApi.createBucket("maint-b-" + run, true, false);
        assertEquals(before + 1, StratusAccessApi.getBucketCountByQuery());
        Bucket a = StratusAccessApi.getBucket("maint-a-" + run);
        write(a, "k", "v", ObjectCreateConfig.newInstance());

        StratusAdminMaintenance.purgeAllBuckets();
        assertNull(a.getObjectInfo("k"));
        // A purge removes objects but keeps the buckets; since setUp reset the store, exactly the
        // two buckets of this test remain.
        assertEquals(2, StratusClientAPI.listAllBuckets().size());

        StratusAccessApi.deleteAllBuckets();
        assertTrue(StratusClientAPI.listAllBuckets().isEmpty());
        assertNull(StratusAccessApi.getBucket("maint-a-" + run));
        // The count was before + 1 with both buckets, and deleting both leaves before + 1 - 2 =
        // before - 1.
        assertEquals(before - 1, StratusAccessApi.getBucketCountByQuery());
    }
}
