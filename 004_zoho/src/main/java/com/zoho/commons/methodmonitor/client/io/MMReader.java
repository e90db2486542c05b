/*
 * Reads the files written by the local dev mode from the configured MM directory. getTreeJSON
 * loads one tree by its bare name. getMMFilesFromLocalDirectory collects every metadata record,
 * newest first. Failures are logged: the tree lookup then returns null, and a bad metadata file is
 * skipped.
 */
package com.zoho.commons.methodmonitor.client.io;

import com.zoho.commons.methodmonitor.client.MethodMonitorConfigProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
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
	 * Method to get JSON File for a tree file
	 * @return
	 */
	public static JSONObject getTreeJSON(String fileName) {
		
		JSONObject treeObject = null;
		try {
			String dirPath = MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath();
			// Canonical paths resolve ".." and links, and Path.startsWith compares whole path
			// segments. For example, with directory /d and name "../p", the file /p.json falls
			// outside /d and is rejected, so null is returned.
			File baseDir = new File(dirPath+File.separator).getCanonicalFile();
			// Callers pass names without ".json", such as the "fileName" or "queryFileName" values
			// from a metadata record.
			File treeFile = new File(dirPath+File.separator+fileName+".json").getCanonicalFile();
			if(!treeFile.toPath().startsWith(baseDir.toPath())) {
				throw new IOException("Tree file is outside the MM Tree directory :: " + fileName);
			}
			try(InputStream inputStream = new BufferedInputStream(new FileInputStream(treeFile))){
				treeObject = new JSONObject(new JSONTokener(inputStream));
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting tree JSON", e);
		}
		return treeObject;
	}
	
	public static JSONArray getMMFilesFromLocalDirectory() {
		File dir =  new File(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath());
		File[] files;
		JSONArray jsonArray = new JSONArray();
		
		// A missing directory is created, and an empty array is returned because nothing can be
		// listed yet.
		if(!dir.exists()) {
			dir.mkdir();
			LOGGER.log(Level.SEVERE, "MM Tree directory is created");
			return jsonArray;
		}
		
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        // Only the "_MMmeta.json" records are listed. The tree files themselves are
		        // fetched by name through getTreeJSON.
		        return name.endsWith("_MMmeta.json");
		    }
		};
		files = dir.listFiles(filter);
		
		 Arrays.sort( files, new Comparator()
		    {
		        public int compare(final Object o1, final Object o2) 
		        {
		            // Comparing o2 to o1 reverses the order, so the most recently modified file
		            // comes first.
		            return new Long(((File) o2).lastModified()).compareTo(((File) o1).lastModified());
		        }
		    });
		
		for(File file : files) {
			try(InputStream inputStream = new BufferedInputStream(new FileInputStream(file))){
				// A file that cannot be read or parsed is logged and skipped, and the remaining
				// records are still returned.
				jsonArray.put(new JSONObject(new JSONTokener(inputStream)));
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while getting meta JSON", e);
			}
		}
	    return jsonArray;
	}
}
