/*
 * Writes shard files for three modules and checks that a category defined in two of them stops
 * ShardsInitializer.initialize. It then rewrites one file and starts the library. Finally it
 * checks the single, hash-sharded and weighted categories, that the module with load.shards=false
 * contributed nothing, and that each DB in use has a pool selecting that DB.
 */
package com.zoho.commons.cache.shards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.commons.cache.shards.redis.RedisCategory;
import com.zoho.commons.cache.shards.redis.ShardedByWeightRedisCategory;
import com.zoho.commons.cache.shards.redis.ShardedRedisCategory;
import com.zoho.commons.core.CoreTestHome;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.service.ZCLStartup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Single, hash-sharded and weighted categories from the modules' zcl-shards.properties, one pool per shard. */
public class ShardsInitializerTest {

    @Test
    public void buildsCategoriesWithOnePoolPerShardOnItsDb() throws Exception {
        File home = new CoreTestHome()
                .moduleFile("Base", "zcl-shards.properties", "single.storage.type=redis\nsingle.clusters=default:2\n"
                        + "spread.storage.type=redis\nspread.clusters=default:3,default:4\n")
                .moduleFile("App", "zcl-shards.properties", "spread.storage.type=redis\nspread.clusters=default:3\n")
                .moduleFile("Off", "zcl-shards.properties", "load.shards=false\nignored.storage.type=redis\nignored.clusters=default:9\n")
                .install();
        // A category name repeated in another module fails the start.
        try {
            ShardsInitializer.initialize();
            fail();
        } catch (ZCLException expected) {
            assertTrue(expected.getMessage().contains("spread already defined"));
        }
        // Replacing App's file leaves spread defined only in Base and adds the weighted category
        // in its place.
        Files.writeString(new File(home, "conf/App/zcl-shards.properties").toPath(),
                "weighted.storage.type=redis\nweighted.clusters=default:3:2,default:4:1\n");

        new ZCLStartup().create(null);

        ShardsHandler shards = ShardsHandler.getInstance();
        assertFalse(shards.isCategoryRegistered("ignored"));
        RedisCategory single = shards.getCategoryByName("single");
        // The single category sends any key to its one DB, 2.
        assertEquals(2, single.computeShardForKey("any").getDbNum());
        assertEquals(2, ((ShardedRedisCategory) shards.getCategoryByName("spread")).getNumberOfShards());
        ShardedByWeightRedisCategory weighted = shards.getCategoryByName("weighted");
        // Weights 2 and 1 give three shard slots; slot 1 holds DB 3 and slot 2 holds DB 4.
        assertEquals(3, weighted.getNumberOfShards());
        assertEquals(3, weighted.getShardByIndex(1).getDbNum());
        assertEquals(4, weighted.getShardByIndex(2).getDbNum());
        // DBs 3 and 4 each appear in two categories, yet the pools are looked up by DB number
        // alone.
        for (int db = 2; db <= 4; db++) {
            assertEquals(db, RedisConnectionPoolHandler.getPoolInfo("zoho_commons_pool_default_" + db).getDbName());
            // Writes through the pool and reads directly from the same DB number, so a pool
            // pointed at the wrong DB would fail the check.
            try (Jedis pooled = RedisConnectionPoolHandler.getRedisConnection("zoho_commons_pool_default_" + db); Jedis direct = CoreTestHome.redis(db)) {
                pooled.set("core3:probe", "db" + db);
                assertEquals("db" + db, direct.get("core3:probe"));
                direct.del("core3:probe");
            }
        }
    }
}
