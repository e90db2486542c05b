/*
 * Starts the library with a Redis-backed cache category on DB 8 and two LRU caches named nodeA and
 * nodeB. It then checks the version counter that Redis keeps for a cache key. Adding the key sets
 * the counter to 1, and invalidating it on one cache raises it to 2. After that the other cache
 * stops returning the entry until it is added again.
 */
package com.zoho.cache.cg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zoho.commons.core.CoreTestHome;
import com.zoho.commons.service.ZCLStartup;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** An invalidation on one node's cache is seen by another node's cache through the Redis version counter. */
public class ZCLFGRedisInvalidationPolicyHandlerTest {

    @Test
    public void invalidationOnOneCacheIsSeenByAnother() throws Exception {
        new CoreTestHome()
                .moduleFile("Base", "zcl-shards.properties", "cachecat.storage.type=redis\ncachecat.clusters=default:8\n")
                .moduleFile("Base", "zcl-cache.properties", "users.shards.category=cachecat\n")
                .install();
        // The host cache configuration names the policy handler for the segment; checks run on every get.
        CacheConf conf = CacheConf.register("users", 0, new ZCLFGRedisInvalidationPolicyHandler());
        ZCLStartup startup = new ZCLStartup();
        startup.create(null);
        startup.start();

        CacheKey key = new CacheKey("users", "core5:user:42");
        try (Jedis redis = CoreTestHome.redis(8)) {
            // Clears any counter left by an earlier run, since the assertions expect it to start
            // from nothing.
            redis.del(key.getKey());
            LRUCache nodeA = GlobalCache.getOrCreate(new CacheKey("users", "nodeA"), 10);
            LRUCache nodeB = GlobalCache.getOrCreate(new CacheKey("users", "nodeB"), 10);
            nodeA.add(key, "alice");
            nodeB.add(key, "alice");
            // Two adds of the same key leave the counter at 1, not 2.
            assertEquals("1", redis.get(key.getKey()));
            Thread.sleep(5);
            assertEquals("alice", nodeA.get(key));
            assertEquals("alice", nodeB.get(key));

            nodeA.invalidate(key);
            assertEquals("2", redis.get(key.getKey()));
            assertNull(nodeA.getWrap(key));
            Thread.sleep(5);
            assertNull(nodeB.get(key));
            // The metrics count the single invalidation once.
            assertEquals(1, conf.getMetrics().get(CacheStats.invalidate));

            nodeB.add(key, "alice v2");
            Thread.sleep(5);
            assertEquals("alice v2", nodeB.get(key));
            // Removes the counter so a rerun starts from the same state.
            redis.del(key.getKey());
        }
    }
}
