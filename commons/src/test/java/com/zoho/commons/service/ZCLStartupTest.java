/*
 * Drives ZCLStartup through its four phases against a temporary home that holds a shard file and a
 * cache file. After create it checks a global setting, the shard category and its Redis pool.
 * After start it checks a working version counter on Redis. At the end it checks that the
 * configured component saw every phase once, in order. The cache segment must be registered with
 * CacheConf before create, because that is the host's order.
 */
package com.zoho.commons.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.message.Messenger;
import com.zoho.cache.cg.CacheConf;
import com.zoho.cache.cg.CacheKey;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.cache.cg.ZCLFGRedisInvalidationPolicyHandler;
import com.zoho.commons.cache.CacheHandler;
import com.zoho.commons.cache.shards.ShardsHandler;
import com.zoho.commons.core.CoreTestHome;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The library driven through its life cycle as the host drives its Service. */
public class ZCLStartupTest {

    /**
     * Static and never cleared, so the final equality holds only on a fresh JVM.
     */
    static final List<String> CALLS = new ArrayList<>();

    public static class Component implements ServiceStartupComponent {
        @Override public void onCreate() { CALLS.add("create"); }
        @Override public void onStart() { CALLS.add("start"); }
        @Override public void onStop() { CALLS.add("stop"); }
        @Override public void onDestroy() { CALLS.add("destroy"); }
    }

    @Test
    public void runsEveryInitializerThroughTheLifeCycle() throws Exception {
        new CoreTestHome()
                .config("serviceStartupComponents.classNames", Component.class.getName())
                .moduleFile("Base", "zcl-shards.properties", "sessions.storage.type=redis\nsessions.clusters=default:1\n")
                .moduleFile("App", "zcl-cache.properties", "users.shards.category=sessions\n")
                .install();
        // The host cache knows its segments before the library starts.
        CacheConf.register("users", 60, new ZCLFGRedisInvalidationPolicyHandler());

        ZCLStartup startup = new ZCLStartup();
        startup.create(null);
        // No config call in this test sets connCloseDelayNotifyTime, yet create leaves it readable
        // as "60000".
        assertEquals("60000", ZCLProperties.getString("connCloseDelayNotifyTime"));
        assertTrue(ShardsHandler.getInstance().isCategoryRegistered("sessions"));
        // The pool name ends with the cluster name and index taken from
        // sessions.clusters=default:1.
        assertNotNull(RedisConnectionPoolHandler.getPoolInfo("zoho_commons_pool_default_1"));

        startup.start();
        // Reports that the server is up, the step the host performs after start.
        Messenger.publish("startupNotification", "started");
        CacheKey key = new CacheKey("users", "core1:user:7");
        // The key is deleted before and after, so a value left over from an earlier run cannot
        // move the first increment away from 1.
        try (Jedis jedis = CoreTestHome.redis(1)) {
            jedis.del(key.getKey());
            // Incrementing a missing version key returns 1, and the raw get below shows it stored
            // as "1" under the key's own name.
            assertEquals(Long.valueOf(1), CacheHandler.getInstance().getVersionHandler("users").incrementVersion(key));
            assertEquals("1", jedis.get(key.getKey()));
            jedis.del(key.getKey());
        }

        startup.stop();
        startup.destroy();
        assertEquals(List.of("create", "start", "stop", "destroy"), CALLS);
    }
}
