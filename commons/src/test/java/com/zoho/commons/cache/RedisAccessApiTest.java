/*
 * Configures two Redis categories: spread, over DBs 5 and 6, and weighted, over DB 7 with weight 2
 * and DB 6 with weight 1. After starting the library it checks RedisAccessApi: batch set and get,
 * that each key lands on the DB its category computes, computeIfAbsent, byte-level commands on a
 * shard connection, and per-shard DB sizes.
 */
package com.zoho.commons.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zoho.commons.cache.redis.JJedis;
import com.zoho.commons.cache.redis.RedisKey;
import com.zoho.commons.cache.shards.ShardsHandler;
import com.zoho.commons.cache.shards.redis.RedisCategory;
import com.zoho.commons.cache.shards.redis.RedisShard;
import com.zoho.commons.core.CoreTestHome;
import com.zoho.commons.service.ZCLStartup;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Sharded Redis access through RedisAccessApi after the library has started. */
public class RedisAccessApiTest {

    /**
     * Equality and hash use the name alone, so a Key rebuilt from the same string matches, and the
     * Redis key is the name unchanged, so a direct connection can read it.
     */
    static final class Key implements RedisKey {
        final String name;
        Key(String name) { this.name = name; }
        @Override public String getKeyToRedis() { return name; }
        @Override public int hashCode() { return name.hashCode(); }
        @Override public boolean equals(Object o) { return o instanceof Key && ((Key) o).name.equals(name); }
    }

    @Test
    public void readsAndWritesOnTheShardOfEachKey() throws Exception {
        new CoreTestHome()
                .moduleFile("Base", "zcl-shards.properties", "spread.storage.type=redis\nspread.clusters=default:5,default:6\n"
                        + "weighted.storage.type=redis\nweighted.clusters=default:7:2,default:6:1\n")
                .install();
        new ZCLStartup().create(null);
        RedisAccessApi api = RedisAccessApi.getInstance();
        RedisCategory spread = ShardsHandler.getInstance().getCategoryByName("spread");

        List<Pair<RedisKey, byte[]>> pairs = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            pairs.add(Pair.of(new Key("core4:k" + i), ("v" + i).getBytes(StandardCharsets.UTF_8)));
        }
        // Five pairs, more than the batch limit of 2 that CoreTestHome writes into the config.
        api.setMulti("spread", pairs.iterator());
        Map<String, String> back = new HashMap<>();
        List<RedisKey> keys = new ArrayList<>();
        pairs.forEach(p -> keys.add(p.getKey()));
        // Results are gathered by key name, so the test does not depend on the order in which
        // getMulti returns them.
        api.getMulti("spread", keys.iterator()).forEachRemaining(p -> back.put(p.getKey().getKeyToRedis(), new String(p.getValue(), StandardCharsets.UTF_8)));
        for (int i = 0; i < 5; i++) {
            Key key = new Key("core4:k" + i);
            assertEquals("v" + i, back.get(key.name));
            // Reads from the DB the category picks for this key, showing the value was stored on
            // that shard, then deletes it.
            try (Jedis direct = CoreTestHome.redis(spread.computeShardForKey(key).getDbNum())) {
                assertEquals("v" + i, direct.get(key.name));
                direct.del(key.name);
            }
        }

        Key lazy = new Key("core4:lazy");
        assertEquals("made", api.computeIfAbsent(spread, lazy, jedis -> {
            try (JJedis j = jedis.get()) {
                j.set(lazy.name, "made", 60);
            }
            return "made";
        }));
        // The second loader would give not called, so getting made back shows that the value
        // stored by the first call is returned.
        assertEquals("made", api.computeIfAbsent(spread, lazy, jedis -> "not called"));

        try (JJedis j = api.connectToRedisShardCategory("spread", lazy)) {
            byte[] raw = "core4:raw".getBytes(StandardCharsets.UTF_8);
            byte[] moved = "core4:moved".getBytes(StandardCharsets.UTF_8);
            j.set(raw, "abcdef".getBytes(StandardCharsets.UTF_8));
            // Writing ZZ at offset 2 of abcdef gives abZZef, still 6 bytes long, and bytes 1 to 4
            // inclusive are bZZe.
            assertEquals(6L, j.setRange(raw, 2, "ZZ".getBytes(StandardCharsets.UTF_8)));
            assertArrayEquals("bZZe".getBytes(StandardCharsets.UTF_8), j.getRange(raw, 1, 4));
            assertEquals(true, j.rename(raw, moved));
            assertEquals(true, j.expire(moved, 60));
            // Two keys are removed, lazy and moved; raw no longer exists after the rename.
            assertEquals(Long.valueOf(2), j.remove(lazy.name, "core4:moved"));
        }

        // One entry per distinct shard of the weighted category, each with its DB size.
        Map<Integer, Long> sizes = new HashMap<>();
        try (Jedis d7 = CoreTestHome.redis(7); Jedis d6 = CoreTestHome.redis(6)) {
            Iterator<Pair<RedisShard, Long>> stat = api.getDbSizeStat(ShardsHandler.getInstance().<RedisCategory>getCategoryByName("weighted"));
            // put returns null only for a new DB number, so this fails if any DB is reported
            // twice, even though DB 7 carries weight 2.
            stat.forEachRemaining(p -> assertEquals(null, sizes.put(p.getKey().getDbNum(), p.getValue())));
            assertEquals(Map.of(7, d7.dbSize(), 6, d6.dbSize()), sizes);
        }
    }
}
