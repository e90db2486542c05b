/*
 * Reads method-monitor output stored as JSON files in the local directory supplied by
 * MethodMonitorConfigProvider. One method parses a single named tree file and appends the .json
 * suffix itself. The other gathers every metadata file ending in _MMmeta.json into one array,
 * newest first. Both log failures instead of throwing, so callers get null or a partial array
 * rather than an exception.
 */
package com.zoho.commons.methodmonitor.client.io;

import com.zoho.commons.methodmonitor.client.MethodMonitorConfigProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MMReader {

    private static final Logger LOGGER = Logger.getLogger(MMReader.class.getName());

    /**
     * Returns null both for a rejected name and for any read or parse failure, so a caller cannot
     * tell the two apart. A name such as run1 resolves to the local directory path plus separator
     * plus run1.json.
     */
    public static JSONObject getTreeJSON (String fileName) {

        // Only plain file names inside the local directory may be read
        if (fileName != null && (fileName.contains("/") || fileName.contains("\\") || fileName.contains(".."))) {
            LOGGER.log(Level.SEVERE, "Invalid tree file name");
            return null;
        }

        JSONObject treeObject = null;
        try(InputStream inputStream = new BufferedInputStream(new FileInputStream(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath() + File.separator + fileName+".json"))) {
            treeObject = new JSONObject(new JSONTokener(inputStream));
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting tree JSON", e);
        }

        return  treeObject ;
    }

    /**
     * When the directory is missing it is created and the empty array is returned, because the new
     * directory holds no files yet.
     */
    public static JSONArray getMMFilesFromLocalDirectory() {
        File dir = new File(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath());
        JSONArray jsonArray = new JSONArray();
        if(!dir.exists()) {
            dir.mkdir();
            LOGGER.log(Level.SEVERE, "MM Tree directory is created");
        } else {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith("_MMmeta.json");
                }
            });
            // Newest files first
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // The arguments are compared in reverse to sort by descending modification
                    // time: a file modified at 2000 sorts before one modified at 1000.
                    return  new Long(o2.lastModified()).compareTo(o1.lastModified());
                }
            });
            for(File file : files) {
                // A file that cannot be read or parsed is logged and skipped, so the array holds
                // only the readable files, still in sorted order.
                try(InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                    jsonArray.put(new JSONObject(new JSONTokener(inputStream)));
                } catch (Exception e){
                    LOGGER.log(Level.SEVERE, "Exception while getting meta JSON", e);
                }
            }

        }

        return jsonArray;
    }
}
