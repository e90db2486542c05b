/*
 * Builds the segment-to-category map from every zcl-cache.properties file found across modules and
 * passes it once to CacheHandler.
 */
package com.zoho.commons.cache;

import com.adventnet.persistence.DataAccessException;
import com.zoho.cache.cg.CacheConf;
import com.zoho.commons.cache.shards.ShardsHandler;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.SAXException;

public class CacheInitializer {

  private CacheInitializer() {
  }

  public static void initialize() throws DataAccessException, SAXException, IOException {
    Map<String, String> segmentVsShardCategory = new HashMap<>();
    for (File fgCachePropFile : CommonUtil.getConfFileFromAllModules("zcl-cache.properties")) {
      load(fgCachePropFile, segmentVsShardCategory);
    }
    CacheHandler.initialize(segmentVsShardCategory);
  }

  private static void load(File fgCachePropFile, Map<String, String> segmentVsShardCategory) throws IOException {
    Properties fgCacheProperties = CommonUtil.loadProperties(fgCachePropFile);
    fgCacheProperties.forEach((key, value) -> {
        String[] keySplits = ((String) key).split("[.]");
        // Only keys of exactly three dot-separated parts ending in shards.category count. For
        // example, search.shards.category=main maps segment search to category main, and any other
        // key is ignored.
        if (keySplits.length == 3 && keySplits[1].equals("shards") && keySplits[2].equals("category")) {
          String segmentName = keySplits[0];
          String category = fgCacheProperties.getProperty((String) key);
          // An unknown segment or category aborts the whole load with an exception instead of
          // being skipped.
          if (!CacheConf.isSegmentRegistered(segmentName) || !ShardsHandler.isCategoryRegistered(category)) {
            throw new ZCLException("[ZCl] invalid parameters :: segmentName : " + segmentName + " categoryName : " + category);
          }
          // For the same segment, a later file overwrites an earlier one, so the result depends on
          // file order.
          segmentVsShardCategory.put(segmentName, category);
        }
    });
  }
}
