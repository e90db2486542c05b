/*
 * Builds the shard category map from every module's zcl-shards.properties file and hands it to
 * ShardsHandler. Each file is scanned for keys shaped category.storage.type. For each category
 * whose type is REDIS, the category.clusters list is parsed into RedisShard entries. One map is
 * shared across all files, so a category defined in two files fails, and ShardsHandler gets the
 * map only after every file has loaded.
 */
package com.zoho.commons.cache.shards;

import com.zoho.commons.cache.shards.redis.RedisCategory;
import com.zoho.commons.cache.shards.redis.RedisShard;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.CommonUtil;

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
	    throw new IllegalStateException("Not to be initialized");
	}
	
	public static void initialize() throws Exception {
		Map<String, Category> shardsCategoryMap = new HashMap<>();
	    for(File confFile : CommonUtil.getConfFileFromAllModules("zcl-shards.properties")) {
	      load(confFile, shardsCategoryMap);
	    }
	    ShardsHandler.initialize(shardsCategoryMap);
	  }

	  private static void load(File shardConfFile, Map<String, Category> shardsCategoryMap) throws IOException {
	    Properties shardProperties = CommonUtil.loadProperties(shardConfFile);
	    List<String> redisShardCategoryNames = new ArrayList<>();
	    shardProperties.forEach((key, value) -> {
	      String[] keySplits = ((String) key).split("[.]");
	      // The key must split into exactly three parts. For example, "orders.storage.type" gives
	      // category "orders", while "a.b.storage.type" is ignored.
	      if(keySplits.length == 3 && keySplits[1].equals("storage") &&  keySplits[2].equals("type") && StringUtils.isNotBlank(keySplits[0])) {
	        // valueOf throws IllegalArgumentException for a type not in StorageType, which stops
	        // the whole load. Types other than REDIS are skipped.
	        if(Category.StorageType.valueOf(((String) value).toUpperCase()) == Category.StorageType.REDIS) {
	        	redisShardCategoryNames.add(keySplits[0]);
	        }
	      }
	    });
	    loadRedisShards(redisShardCategoryNames, shardProperties, shardsCategoryMap);
	  }

	  private static void loadRedisShards(final List<String> redisShardCategoryNames, Properties shardProperties, final Map<String, Category> shardsCategoryMap) {
	      redisShardCategoryNames.forEach(categoryName -> {
	    	    if(shardsCategoryMap.containsKey(categoryName)) {
	    	    	throw new ZCLException("[ZCL-Shards] Category " + categoryName + " already defined");
	    	    }
		        // If the clusters property is missing, shardsCombined is null and split throws
		        // NullPointerException.
		        String shardsCombined = shardProperties.getProperty(categoryName + ".clusters");
		        String[] shards = shardsCombined.split(",");
		        shardsCategoryMap.put(categoryName, new RedisCategory(Arrays.stream(shards)
		        		.map(clusterIpCombined -> {
		        			// Each entry is clusterIp:dbNum:weight. For example, "default:3:2"
		        			// gives a shard on the default cluster, database 3, weight 2. An entry
		        			// with fewer than three parts throws ArrayIndexOutOfBoundsException.
		        			String[] clusterIpSplits = clusterIpCombined.split(":");
		        			String clusterIp = clusterIpSplits[0];
		        			int dbNum = Integer.parseInt(clusterIpSplits[1]);
		        			// Databases 1 and 15 are rejected, but only on the default cluster.
		        			if(clusterIp.equals("default") && (dbNum == 1 || dbNum == 15)) {
		        				throw new ZCLException("[ZCL-Shards] dbNum : " + dbNum + " is used by SAS team");
		        			}
		        			int weight = Integer.parseInt(clusterIpSplits[2]);
		        			return new RedisShard(clusterIp, dbNum, weight);
		        		}).toArray(RedisShard[]::new)));
	      });
	  }
	
}
