/*
 * Builds one map from category name to shard category by reading every "zcl-shards.properties"
 * file found across modules, then hands the finished map to ShardsHandler.initialize. A file is
 * read only when "load.shards" is missing or true. Inside it, each key of the form
 * "<name>.storage.type" marks a category, and for REDIS categories "<name>.clusters" lists its
 * comma-separated shards. The shape of the first shard entry picks the kind of category. One
 * "ip:db" entry gives a single-shard category, several "ip:db" entries give a sharded one, and
 * several "ip:db:weight" entries give a weighted one. Category names must be unique across all
 * files.
 */
package com.zoho.commons.cache.shards;

import com.zoho.commons.cache.shards.redis.WeightedRedisShard;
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

import zoho.internal.commons.cache.shards.redis.RedisCategoryImpl;
import zoho.internal.commons.cache.shards.redis.RedisShardImpl;
import zoho.internal.commons.cache.shards.redis.ShardedByWeightRedisCategoryImpl;
import zoho.internal.commons.cache.shards.redis.ShardedRedisCategoryImpl;
import zoho.internal.commons.cache.shards.redis.WeightedRedisShardImpl;

public class ShardsInitializer {

  private ShardsInitializer() {
    // The constructor always throws, so the class is used only through its static initialize.
    throw new IllegalStateException("Not to be initialized");
  }

  public static void initialize() throws Exception {
    // One map is shared by all files, so a name defined in two different files is caught as a
    // duplicate.
    final Map<String, Category> shardsCategoryMap = new HashMap<>();
    for (File confFile : CCommon.getConfFileFromAllModules("zcl-shards.properties")) {
      load(confFile, shardsCategoryMap);
    }
    // The handler is created only after every file has been merged into the map.
    ShardsHandler.initialize(shardsCategoryMap);
  }

  private static void load(File shardConfFile, Map<String, Category> shardsCategoryMap) throws IOException{
    Properties shardProperties = CCommon.loadProperties(shardConfFile);
    // A missing property counts as true. Under Boolean.parseBoolean, any value other than a
    // case-insensitive "true" skips the whole file.
    boolean isLoadShards = Boolean.parseBoolean(shardProperties.getProperty("load.shards", "true"));
    if(isLoadShards) {
      List<String> redisShardCategoryNames = new ArrayList<>();

      shardProperties.forEach((key, value) -> {
        // The key is split on literal dots, so "messenger.storage.type" gives three parts. Keys
        // with any other number of parts are ignored.
        String[] keySplits = ((String) key).split("[.]");
        if (keySplits.length == 3 && keySplits[1].equals("storage") && keySplits[2].equals("type") && StringUtils.isNotBlank(keySplits[0])) {
          // The value is upper-cased first, so "redis" maps to REDIS. An unknown value throws
          // IllegalArgumentException and stops initialization.
          Category.StorageType storageType = Category.StorageType.valueOf(((String) value).toUpperCase());
          switch(storageType) {
            case REDIS:
              redisShardCategoryNames.add(keySplits[0]);
              break;
          }
        }
      });
      // Names are collected before any category is built, so each file's categories are built in
      // one pass after the key scan.
      loadRedisShards(redisShardCategoryNames, shardProperties, shardsCategoryMap);
    }
  }

  private static void loadRedisShards(List<String> redisShardCategoryNames, Properties shardProperties, Map<String, Category> shardsCategoryMap) {
    redisShardCategoryNames.forEach(categoryName -> {
      // A repeated name, whether from this file or an earlier one, throws ZCLException.
      if(shardsCategoryMap.containsKey(categoryName)) {
        throw new ZCLException("[ZCL-Shards] Category "+categoryName+" already defined");
      }
      String shardsCombined = shardProperties.getProperty(categoryName+".clusters");
      // For example, "c1:2,c2:3" gives two entries. Because split drops trailing empty strings, a
      // value made only of commas gives an empty array and reaches the exception below.
      String[] shards = shardsCombined.split(",");

      if(shards.length > 0){
        shardsCategoryMap.put(categoryName, constructRedisCategory(shards));
      } else {
        throw new IllegalArgumentException("[ZCL-Shards] Cluster shards empty");
      }
    });
  }

  private static Category constructRedisCategory(String[] shards) {
    // A single entry such as "c1:5" gives cluster "c1" and database 5. Any third part is ignored
    // here.
    if(shards.length == 1) {
      String[] clusterIpSplits = shards[0].split(":");
      String clusterIp = clusterIpSplits[0];
      int dbNum = Integer.parseInt(clusterIpSplits[1]);
      validateRedisClusterIpAndDb(clusterIp, dbNum);
      return new RedisCategoryImpl(new RedisShardImpl(clusterIp, dbNum));
    } else if (shards.length > 1) {
      // Only the first entry's part count decides the kind of category, and every later entry is
      // parsed as if it had the same shape.
      String shardSplit[] = shards[0].split(":");
      if(shardSplit.length == 2) {
        return new ShardedRedisCategoryImpl(Arrays.stream(shards).map(clusterIpCombined -> {
          String[] clusterIpSplits = clusterIpCombined.split(":");
          String clusterIp = clusterIpSplits[0];
          int dbNum = Integer.parseInt(clusterIpSplits[1]);
          validateRedisClusterIpAndDb(clusterIp, dbNum);
          return new RedisShardImpl(clusterIp, dbNum);
        }).toArray(RedisShardImpl[]::new));
      } else if(shardSplit.length == 3) {
        return new ShardedByWeightRedisCategoryImpl(Arrays.stream(shards).map(clusterIpCombined -> {
          String[] clusterIpSplits = clusterIpCombined.split(":");
          String clusterIp = clusterIpSplits[0];
          int dbNum = Integer.parseInt(clusterIpSplits[1]);
          validateRedisClusterIpAndDb(clusterIp, dbNum);
          // The weight is the third field, so "c1:2:70" gives weight 70.
          int weight = Integer.parseInt(clusterIpSplits[2]);
          return new WeightedRedisShardImpl(clusterIp, dbNum, weight);
        }).toArray(WeightedRedisShard[]::new));
      }
    }
    // Reached when there are several entries and the first one has neither two nor three parts.
    throw new IllegalStateException();
  }

  private static void validateRedisClusterIpAndDb(String clusterIp, int dbNum) {
    // Databases 0 and 15 are rejected only on the cluster named "default". For example,
    // "default:3" passes.
    if(clusterIp.equals("default") && (dbNum == 0 || dbNum == 15)) {
      throw new ZCLException("[ZCL-Shards] dbNum : "+dbNum+" in default cluster is reserved to be used by SAS team");
    }
  }
}
