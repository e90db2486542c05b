/*
 * Builds a segment-to-shard-category map from every module's zcl-cache.properties and initializes
 * CacheHandler with it only when at least one mapping was found. Only keys shaped
 * segment.shards.category count; other keys are ignored.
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

public class CacheInitializer
{
    private CacheInitializer() {}

    public static void initialize() throws DataAccessException, SAXException, IOException
    {
        Map<String, String> segmentVsShardCategory = new HashMap<>();
        // Files are read in the order returned, so if two map the same segment the later one wins.
        for(File fgCachePropFile : CCommon.getConfFileFromAllModules("zcl-cache.properties"))
        {
            load(fgCachePropFile, segmentVsShardCategory);
        }
        if(!segmentVsShardCategory.isEmpty())
        {
            CacheHandler.initialize(segmentVsShardCategory);
        }
    }

    private static void load(File fgCachePropFile, Map<String, String> segmentVsShardCategory) throws IOException
    {
        Properties fgCacheProperties = CCommon.loadProperties(fgCachePropFile);
        fgCacheProperties.forEach((key, value) ->
        {
            // Example: orders.shards.category splits into three parts and maps segment orders; a
            // segment name containing a dot gives more parts and is ignored.
            String[] keySplits = ((String) key).split("[.]");
            if (keySplits.length == 3 && keySplits[1].equals("shards") && keySplits[2].equals("category"))
            {
                String segmentName = keySplits[0];
                String category = fgCacheProperties.getProperty((String) key);
                // An unregistered segment or category aborts the whole initialization with
                // ZCLException instead of skipping the entry.
                if (CacheConf.isSegmentRegistered(segmentName) && ShardsHandler.getInstance().isCategoryRegistered(category))
                {
                    segmentVsShardCategory.put(segmentName, category);
                }
                else throw new ZCLException("[ZCl] invalid parameters :: segmentName : " + segmentName + " categoryName : " + category);
            }
        });
    }
}
