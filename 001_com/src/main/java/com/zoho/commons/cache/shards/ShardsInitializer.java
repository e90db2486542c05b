/*
 * Collects shard categories from zcl-shards.properties in each module CCommon returns and hands
 * the resulting name-to-Category map to ShardsHandler.initialize. For each file, load first picks
 * the categories whose name.storage.type is REDIS, then loadRedisShards turns each one's
 * name.clusters list into a RedisCategory of RedisShard entries. The one map is shared across all
 * files, so a category defined twice anywhere aborts initialization.
 */
package com.zoho.commons.cache.shards;

import com.zoho.commons.cache.shards.redis.RedisCategory;
import com.zoho.commons.cache.shards.redis.RedisShard;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.CCommon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ShardsInitializer {
    private ShardsInitializer() {
        // Only static members are used, so construction is refused outright.
        throw new IllegalStateException("Not to be initialized");
    }

    public static void initialize() throws Exception {
        Map<String, Category> shardsCategoryMap = new HashMap<String, Category>();

        for (File confFile : CCommon.getConfFileFromAllModules("zcl-shards.properties")) {
            ShardsInitializer.load(confFile, shardsCategoryMap);
        }
        ShardsHandler.initialize(shardsCategoryMap);
    }

    private static void load(File shardConfFile, Map<String, Category> shardsCategoryMap) throws IOException {
        Properties shardProperties = CCommon.loadProperties(shardConfFile);

        List<String> redisShardCategoryNames = new ArrayList<String>();

        shardProperties.forEach((key, value) -> {
            String[] keySplits = ((String) key).split("[.]");
            if (keySplits.length == 3 && keySplits[1].equals("storage") && keySplits[2].equals("type") && StringUtils.isNotBlank(keySplits[0])) {
                // Upper-casing lets "redis" match, while valueOf throws IllegalArgumentException
                // for an unrecognised storage type; categories of other known types are ignored
                // here.
                if (Category.StorageType.valueOf(((String) value).toUpperCase()) == Category.StorageType.REDIS) {
                    redisShardCategoryNames.add((keySplits[0]));
                }
            }
        });
        ShardsInitializer.loadRedisShards(redisShardCategoryNames, shardProperties, shardsCategoryMap);
    }

    private static void loadRedisShards(List<String> redisShardCategoryNames, Properties shardProperties, Map<String, Category> shardsCategoryMap) {
        redisShardCategoryNames.forEach((categoryName) -> {

            if (shardsCategoryMap.containsKey(categoryName)) {
                throw new ZCLException("[ZCL-Shards] Category " + categoryName + " already defined");
            }

            // Shards are separated by ',' and each one is given as clusterIp:dbNum:weight
            String shardsCombined = shardProperties.getProperty(categoryName + ".clusters");
            // If name.clusters is absent, getProperty returns null and this split throws a
            // NullPointerException.
            String[] shards = shardsCombined.split(",");

            shardsCategoryMap.put(categoryName, new RedisCategory(Arrays.stream(shards).map((clusterIpCombined) -> {
                // An entry like "default:4:10" yields cluster default, database 4, weight 10;
                // fewer than three parts throws ArrayIndexOutOfBoundsException and non-numeric
                // parts a NumberFormatException.
                String[] clusterIpSplits = clusterIpCombined.split(":");
                String clusterIp = clusterIpSplits[0];
                int dbNum = Integer.parseInt(clusterIpSplits[1]);
                // Databases 1 and 15 on the cluster named default are refused.
                if (clusterIp.equals("default") && (dbNum == 1 || dbNum == 15)) {
                    throw new ZCLException("[ZCL-Shards] dbNum : " + dbNum + " is used by SAS team");
                }
                int weight = Integer.parseInt(clusterIpSplits[2]);
                return new RedisShard(clusterIp, dbNum, weight);
            }).toArray(RedisShard[]::new)));
        });
    }

}
