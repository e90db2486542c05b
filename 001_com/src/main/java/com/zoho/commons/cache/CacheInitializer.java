/*
 * Builds the segment-to-shard-category map for the cache layer by reading zcl-cache.properties
 * from each module CCommon returns, keeping only keys shaped segment.shards.category, and passes
 * the merged map to CacheHandler.initialize. Each segment must be registered in CacheConf and each
 * category with ShardsHandler, or loading stops with a ZCLException.
 */
package com.zoho.commons.cache;

import com.adventnet.persistence.DataAccessException;
import com.zoho.cache.cg.CacheConf;
import com.zoho.commons.cache.shards.ShardsHandler;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.CCommon;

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
        Map<String, String> segmentVsShardCategory = new HashMap<String, String>();

        for (File fgCachePropFile : CCommon.getConfFileFromAllModules("zcl-cache.properties")) {
            load(fgCachePropFile, segmentVsShardCategory);
        }
        CacheHandler.initialize(segmentVsShardCategory);
    }

    private static void load(File fgCachePropFile, Map<String, String> segmentVsShardCategory) throws IOException {
        Properties fgCacheProperties = CCommon.loadProperties(fgCachePropFile);
        fgCacheProperties.forEach((key, value) -> {
            // A key such as "orders.shards.category" splits into [orders, shards, category] and
            // maps segment orders to its value; keys of any other shape are skipped.
            String[] keySplits = ((String) key).split("[.]");

            if (keySplits.length == 3 && keySplits[1].equals("shards") && keySplits[2].equals("category")) {
                String segmentName = keySplits[0];
                String category = fgCacheProperties.getProperty((String) key);

                if (!CacheConf.isSegmentRegistered(segmentName) || !ShardsHandler.isCategoryRegistered(category)) {
                    throw new ZCLException("[ZCl] invalid parameters :: segmentName : " + segmentName + " categoryName : " + category);
                }

                // The map is shared across files, so a segment named again in a later file
                // replaces the earlier category.
                segmentVsShardCategory.put(segmentName, category);
            }
        });
    }
}
