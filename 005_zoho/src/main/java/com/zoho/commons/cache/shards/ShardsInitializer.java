/*
 * Gathers shard categories from every module's zcl-shards.properties file into one shared map,
 * then hands that map to ShardsHandler.initialize, which rejects a second call. For each file,
 * load first collects the names whose storage type is redis, and loadRedisShards then reads each
 * name's clusters list and builds a RedisCategory of RedisShard entries. Because one map is filled
 * across all files, a category name defined in two module files stops startup with ZCLException.
 */
package com.zoho.commons.cache.shards;

import com.zoho.commons.cache.shards.redis.RedisCategory;
import com.zoho.commons.cache.shards.redis.RedisShard;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * ShardsInitializer
 *
 */
public class ShardsInitializer {
    /**
     * Initialize shards defined in conf property
     *
     * @throws Exception in case of configuration error or any of category initialization problems
     */
    public static void initialize() throws Exception {
        // Shared across all files so that duplicate category names between modules can be
        // detected.
        Map<String, Category> shardsCategoryMap = new HashMap<>();
        for (File confFile : CommonUtil.getConfFileFromAllModules("zcl-shards.properties")) {
            load(confFile, shardsCategoryMap);
        }
        ShardsHandler.initialize(shardsCategoryMap);
    }

    /*
        Format
            primarybookmarks.storage.type=redis
            primarybookmarks.clusters=<<ip>>:<<dbNum>>:<<weight>>,<<ip>>:<<dbNum>>:<<weight>>
     */
    private static void load(File shardConfFile, Map<String, Category> shardsCategoryMap) throws Exception {
        Properties shardProperties = CommonUtil.loadProperties(shardConfFile);
        List<String> redisShardCategoryNames = new ArrayList<>();
        shardProperties.forEach((key, value) -> {
            String[] keySplits = ((String) key).split("[.]");
            // Only keys of exactly three dot-separated parts ending in storage.type with a
            // non-blank first part qualify; "primarybookmarks.storage.type" yields
            // primarybookmarks, while "a.b.storage.type" splits into four parts and is ignored.
            if (keySplits.length == 3 && keySplits[1].equals("storage") && keySplits[2].equals("type") && StringUtils.isNotBlank(keySplits[0])) {
                // The value is upper-cased before valueOf, so "redis" matches REDIS; a value
                // naming no StorageType constant makes valueOf throw IllegalArgumentException.
                if (Category.StorageType.valueOf(((String) value).toUpperCase()) == Category.StorageType.REDIS) {
                    redisShardCategoryNames.add(keySplits[0]);
                }
            }
        });
        // Categories are built only after the whole file has been scanned for storage types.
        loadRedisShards(redisShardCategoryNames, shardProperties, shardsCategoryMap);
    }

    private static void loadRedisShards(List<String> redisShardCategoryNames, Properties shardProperties, Map<String, Category> shardsCategoryMap) {
        redisShardCategoryNames.forEach(categoryName -> {
            if (shardsCategoryMap.containsKey(categoryName)) {
                throw new ZCLException("[ZCL-Shards] Category " + categoryName + " already defined");
            }
            String shardsCombined = shardProperties.getProperty(categoryName + ".clusters");
            String[] shards = shardsCombined.split(",");
            shardsCategoryMap.put(categoryName, new RedisCategory(Arrays.stream(shards).map(clusterIpCombined -> {
                // Each comma-separated entry is host:dbNum:weight, so "default:3:2" gives
                // clusterIp default, dbNum 3 and weight 2.
                String[] clusterIpSplits = clusterIpCombined.split(":");
                String clusterIp = clusterIpSplits[0];
                int dbNum = Integer.parseInt(clusterIpSplits[1]);
                // On the default cluster, dbNum 1 and 15 are refused and the whole initialization
                // fails.
                if (clusterIp.equals("default") && (dbNum == 1 || dbNum == 15)) {
                    throw new ZCLException("[ZCL-Shards] dbNum : " + dbNum + " is used by SAS team");
                }
                // The weight decides how many slots this shard gets in the RedisCategory's
                // expanded array.
                int weight = Integer.parseInt(clusterIpSplits[2]);
                return new RedisShard(clusterIp, dbNum, weight);
            }).toArray(RedisShard[]::new)));
        });
    }
}
