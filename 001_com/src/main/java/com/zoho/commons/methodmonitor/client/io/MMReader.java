package com.zoho.commons.methodmonitor.client.io;

import com.zoho.commons.methodmonitor.client.aysnc.mmexecutor.admintool.AdminToolMode;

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

/**
 * Reads tree and meta JSON files from AdminToolMode.MM_TREE_DIR.
 */
public class MMReader {

	private static final Logger LOGGER = Logger.getLogger(MMReader.class.getName());

	/**
	 * This method is used to return the tree in the form of json
	 * 
	 * @param fileName  The file name of the tree which is to be viewed
	 * @return the tree JSON, or null if it could not be read
	 */
	public static JSONObject getTreeJSON(String fileName) {
		JSONObject treeObject = null;
		try {
			// Both paths are canonicalised before comparison, so ".." segments or symlinks in
			// fileName cannot resolve outside the tree directory. ".json" is appended, so callers
			// pass the name without an extension.
			File baseDir = new File(AdminToolMode.MM_TREE_DIR + File.separator).getCanonicalFile();
			File treeFile = new File(AdminToolMode.MM_TREE_DIR + File.separator + fileName + ".json").getCanonicalFile();
			if (!treeFile.toPath().startsWith(baseDir.toPath())) {
				LOGGER.log(Level.SEVERE, "Tree file is outside the MM tree directory");
				return null;
			}
			try(InputStream inputStream = new BufferedInputStream(new FileInputStream(treeFile))) {
				treeObject = new JSONObject(new JSONTokener(inputStream));
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception while getting tree JSON", exception);
		}
		return treeObject;
	}

	/**
	 * This method is used to get files information available in the MM_TREE_DIR Path
	 * @return the meta JSON objects, newest first
	 */
	public static JSONArray getMMFilesFromLocalDirectory() {
		File[] files;
		File dir = new File(AdminToolMode.MM_TREE_DIR);
		JSONArray jsonArray = new JSONArray();
		if (!dir.exists()) {
			// A missing directory is created and an empty array is returned. mkdir creates only
			// the last path segment.
			dir.mkdir();
			LOGGER.log(Level.SEVERE, "MM Tree directory is created");
			return jsonArray;
		}
		files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith("_MMmeta.json");
			}
		});
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// Arguments are reversed, so the most recently modified meta file comes first.
				return new Long(o2.lastModified()).compareTo(o1.lastModified());
			}
		});
		for (File file : files) {
			try(InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
				jsonArray.put(new JSONObject(new JSONTokener(inputStream)));
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Exception while getting meta JSON", exception);
			}
		}
		return jsonArray;
	}
}
