/*
 * Loads method-monitor JSON files from the configured local directory. getTreeJSON resolves one
 * named file, checks with isInDirectory that its canonical path stays under that directory, then
 * parses it. getMMFilesFromLocalDirectory lists the MM_META_ files, orders them newest first and
 * parses each into a JSONArray. Errors are logged, and the caller gets null or a partial array
 * rather than an exception.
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

/**
 * Read local files for historic tree node details.
 */
public class MMReader {

	private static final Logger LOGGER = Logger.getLogger(MMReader.class.getName());

	/**
	 * Gets the local JSON file as a JSONObject, based on the fileName
	 */
	public static JSONObject getTreeJSON(String fileName) {
		JSONObject treeObject = null;
		try {
			String basePath = MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath();
			// The caller passes the name without extension, because ".json" is appended here.
			File treeFile = new File(basePath + File.separator + fileName + ".json");
			if (!isInDirectory(treeFile, new File(basePath + File.separator))) {
				LOGGER.log(Level.SEVERE, "Invalid tree file name: " + fileName);
				return null;
			}
			try (InputStream inputStream = new BufferedInputStream(new FileInputStream(treeFile));) {
				treeObject = new JSONObject(new JSONTokener(inputStream));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting tree JSON", e);
		}
		return treeObject;
	}

	private static boolean isInDirectory(File file, File dir) throws IOException {
		String dirPrefix = dir.getCanonicalPath();
		// The trailing separator makes the prefix test match whole directory names. With base
		// /data/mm, a file under /data/mm2 would otherwise pass.
		if (!dirPrefix.endsWith(File.separator)) {
			dirPrefix += File.separator;
		}
		// Canonical paths resolve ".." and symbolic links. So fileName "../x" under /data/mm
		// becomes /data/x and fails the prefix test.
		return file.getCanonicalPath().startsWith(dirPrefix);
	}

	/**
	 * Gets all the meta files from local directory, newest first, and parses them to JSONObjects.
	 */
	public static JSONArray getMMFilesFromLocalDirectory() {

		File dir = new File(MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath());
		JSONArray jsonArray = new JSONArray();
		if (!dir.exists()) {
			dir.mkdir();
			LOGGER.log(Level.SEVERE, "MM Tree directory is created");
		} else {
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith("MM_META_");
				}
			});

			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					// Comparing o2 to o1 reverses the natural order, giving newest modification
					// time first.
					return new Long(o2.lastModified()).compareTo(o1.lastModified());
				}
			});
			for (File file : files) {
				try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file));) {
					jsonArray.put(new JSONObject(new JSONTokener(inputStream)));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while getting meta JSON", e);
				}
			}

		}
		return jsonArray;
	}
}
