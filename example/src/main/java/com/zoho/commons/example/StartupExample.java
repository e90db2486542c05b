/*
 * Runs the library's life cycle from main in the host's order and adds one line per step to DONE,
 * printed at the end. Between start and stop it writes, reads and removes keys on the examplecat
 * category through RedisAccessApi. It does so one key at a time, then in batches, and it also
 * reports the size of each Redis DB in the category.
 */
package com.zoho.commons.example;

import com.adventnet.mfw.message.Messenger;
import com.zoho.commons.cache.RedisAccessApi;
import com.zoho.commons.cache.redis.JJedis;
import com.zoho.commons.cache.redis.RedisKey;
import com.zoho.commons.cache.shards.ShardsHandler;
import com.zoho.commons.cache.shards.redis.RedisCategory;
import com.zoho.commons.service.ServiceStartupComponent;
import com.zoho.commons.service.ZCLStartup;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Does the host's part for the library's startup Service: with app.home pointing at a conf folder
 * (example/sample-home), it creates ZCLStartup and calls create, start, stop and destroy as the host
 * framework does, publishing "startupNotification" once the server is up, and uses RedisAccessApi
 * on the category the sample module configures. Needs redis-server on localhost:6379.
 */
public class StartupExample {

    /**
     * PrintingComponent and main both append here, so the printed lines interleave component calls
     * with main's own steps.
     */
    static final List<String> DONE = new ArrayList<>();

    /** Named in serviceStartupComponents.classNames of the sample zcl-config.properties. */
    public static class PrintingComponent implements ServiceStartupComponent {
        @Override public void onCreate() { DONE.add("startup component notified: create"); }
        @Override public void onStart() { DONE.add("startup component notified: start"); }
        @Override public void onStop() { DONE.add("startup component notified: stop"); }
        @Override public void onDestroy() { DONE.add("startup component notified: destroy"); }
    }

    static RedisKey key(String name) {
        // A lambda can stand for RedisKey because the interface has one abstract method; it
        // returns the given name unchanged.
        return () -> name;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("app.home = " + System.getProperty("app.home"));
        ZCLStartup startup = new ZCLStartup();
        startup.create(null);
        // examplecat comes from the sample module's config, which create reads, so it is already
        // registered before start.
        DONE.add("create: settings read, shard category 'examplecat' registered = " + ShardsHandler.getInstance().isCategoryRegistered("examplecat"));
        startup.start();
        DONE.add("start: cache and queue initializers run");
        Messenger.publish("startupNotification", "server started");
        DONE.add("published startupNotification");

        RedisAccessApi redis = RedisAccessApi.getInstance();
        // The connection is opened for the category with the greeting key and is closed when the
        // block ends.
        try (JJedis jedis = redis.connectToRedisShardCategory("examplecat", "example:greeting")) {
            jedis.set("example:greeting", "hello from the example", 60);
            DONE.add("set/get example:greeting -> " + jedis.get("example:greeting"));
        }
        List<Pair<RedisKey, byte[]>> pairs = List.of(
                Pair.of(key("example:a"), "1".getBytes(StandardCharsets.UTF_8)),
                Pair.of(key("example:b"), "2".getBytes(StandardCharsets.UTF_8)));
        // setMulti and getMulti take iterators, so each list is consumed in a single pass.
        redis.setMulti("examplecat", pairs.iterator());
        StringBuilder values = new StringBuilder();
        redis.getMulti("examplecat", List.of(key("example:a"), key("example:b")).iterator())
                .forEachRemaining(p -> values.append(p.getKey().getKeyToRedis()).append('=').append(new String(p.getValue(), StandardCharsets.UTF_8)).append(' '));
        DONE.add("setMulti/getMulti -> " + values.toString().trim());
        // The explicit RedisCategory type argument tells getCategoryByName what to return, because
        // getDbSizeStat needs that type.
        redis.getDbSizeStat(ShardsHandler.getInstance().<RedisCategory>getCategoryByName("examplecat"))
                .forEachRemaining(p -> DONE.add("db size of Redis DB " + p.getKey().getDbNum() + " = " + p.getValue()));
        try (JJedis jedis = redis.connectToRedisShardCategory("examplecat", "example:greeting")) {
            // Removes all three keys so a later run starts without them.
            jedis.remove("example:greeting", "example:a", "example:b");
        }

        // stop and destroy run after the Redis work, in the order the host framework calls them.
        startup.stop();
        startup.destroy();
        System.out.println("StartupExample did:");
        DONE.forEach(line -> System.out.println("  - " + line));
    }
}
