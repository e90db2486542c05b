/*
 * Exports Method Monitor request data to a ZIP bundle and imports such a bundle back into Stratus.
 * On export, each request's main, query and insights objects are fetched from Stratus by key
 * prefix and written as ".json" entries. On import, the upload is read entry by entry and each
 * entry is routed by its prefix. Meta entries go through sharedAccess merging and decide whether
 * the request's other entries are uploaded at all. Other entries are streamed with a running size
 * cap. Any failure rolls back everything written so far by trashing new objects and restoring
 * overwritten meta from snapshots.
 */
package com.zoho.commons.methodmonitor.client.io.bundle;

import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.commons.methodmonitor.client.CommonBean;
import com.zoho.commons.methodmonitor.client.CommonBeanImpl;
import com.zoho.commons.methodmonitor.client.MethodMonitorConfigProvider;
import com.zoho.commons.methodmonitor.client.MethodMonitorStratusUtil;
import com.zoho.commons.methodmonitor.client.dataholder.ImportData;
import com.zoho.commons.methodmonitor.client.result.MMResult;
import com.zoho.commons.methodmonitor.client.result.exception.MMErrorCode;
import com.zoho.commons.methodmonitor.req.handler.MethodMonitorZUIDConstructor;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Production-mode implementation of {@link MMBundleMode}.
 *
 * <p>Fetches data from Stratus as JSON objects (meta, tree, query, insights),
 * writes them as {@code .json} entries into the ZIP bundle, and on import
 * streams the JSON back to Stratus.</p>
 *
 */
public class MMBundleProductionImpl extends MMBundleMode
{

	@Override
	protected String normalizeExportFileName(String fileName)
	{
		// Turns a stored main-tree key into a plain request name, for example "MM_MAIN_abc"
		// becomes "abc"; names without the prefix are returned unchanged.
		if (fileName.startsWith("MM_MAIN_"))
		{
			return fileName.substring("MM_MAIN_".length());
		}
		return fileName;
	}

	@Override
	protected boolean metaExists(String requestName) throws Exception
	{
		String stratusKey = "MM_META_" + requestName;
		// Checks only for the meta object's presence; importBundle relies on this to avoid
		// overwriting another request's data when a non-meta entry arrives before its meta.
		return MethodMonitorStratusUtil.doesObjectExists(stratusKey);
	}

	@Override
	protected JSONObject readMetaJson(String requestName) throws Exception
	{
		CommonBean commonBean = CommonBeanImpl.getInstance(MethodMonitorConfigurationUtil.getStratusBucketDataSpace());
		JSONObject metaJson = commonBean.getMMTree("MM_META_" + requestName);
		// Tags the found meta with the bare request name; a missing meta yields an empty object
		// rather than null.
		if (metaJson != null)
		{
			metaJson.put("fileName", requestName);
			return metaJson;
		}
		return new JSONObject();
	}

	@Override
	protected void addTreeFileToZip(ZipOutputStream zipOut, String requestName) throws Exception
	{
		CommonBean commonBean = CommonBeanImpl.getInstance(MethodMonitorConfigurationUtil.getStratusBucketDataSpace());
		JSONObject tree = commonBean.getMMTree("MM_MAIN_" + requestName);
		if (tree != null)
		{
			// The entry name reuses the Stratus key plus ".json", which is the exact shape
			// importBundle parses back by prefix; a missing tree adds no entry.
			addJsonToZip(zipOut, tree, "MM_MAIN_" + requestName + ".json");
		}
	}

	@Override
	protected void addQueryFileToZip(ZipOutputStream zipOut, String requestName) throws Exception
	{
		CommonBean commonBean = CommonBeanImpl.getInstance(MethodMonitorConfigurationUtil.getStratusBucketDataSpace());
		JSONObject query = commonBean.getMMTree("MM_QUERY_" + requestName);
		if (query != null)
		{
			// Skipped silently when no query object is stored, so a bundle may lack this entry.
			addJsonToZip(zipOut, query, "MM_QUERY_" + requestName + ".json");
		}
	}

	@Override
	protected void addInsightsFileToZip(ZipOutputStream zipOut, String requestName) throws Exception
	{
		CommonBean commonBean = CommonBeanImpl.getInstance(MethodMonitorConfigurationUtil.getStratusBucketDataSpace());
		JSONObject insights = commonBean.getMMTree("MM_INSIGHTS_" + requestName);
		if (insights != null)
		{
			// Same naming rule as the tree and query entries, so the importer can assign the
			// insights TTL from the prefix.
			addJsonToZip(zipOut, insights, "MM_INSIGHTS_" + requestName + ".json");
		}
	}

	/**
	 * Result of meta parsing during import.
	 */
	public enum MetaParsingResult
	{
		/**
		 * The importer's ZUID is already in the stored meta's sharedAccess; the whole request is
		 * ignored.
		 */
		SKIP_REQUEST,
		/**
		 * Stored meta existed and only its sharedAccess grew; the other entries of the request are
		 * not uploaded.
		 */
		META_ONLY_UPDATE,
		/**
		 * No stored sharedAccess existed; the meta was written and the request's other entries
		 * follow.
		 */
		NEW_IMPORT
	}

	/**
	 * Imports a ZIP bundle uploaded as the HTTP request body into Stratus.
	 *
	 * <p>For {@code MM_META_} entries, {@code sharedAccess} is merged with the
	 * importer's ZUID (see {@link #parseAndWriteMetaToStratus}). If the importer's
	 * ZUID is already in the stored meta's {@code sharedAccess}, the request is
	 * skipped; if only the stored meta was updated, the request's other entries
	 * are not uploaded. Non-meta entries are streamed directly.</p>
	 *
	 * <p>The {@code MM_QUERY_} TTL uses
	 * {@link MethodMonitorConfigurationUtil#getTtlForStratusQueryViewInSeconds()}.</p>
	 */
	@Override
	public MMResult importBundle(HttpServletRequest request) throws IOException
	{
		String contentType = request.getContentType();
		// Lower-casing with Locale.ROOT keeps the match stable under locales whose case rules
		// differ, and "contains" accepts parameters such as a charset suffix.
		if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("application/zip"))
		{
			return MMResult.error(MMErrorCode.INVALID_CONTENT_TYPE);
		}

		CommonBean commonBean;
		try
		{
			commonBean = CommonBeanImpl.getInstance(MethodMonitorConfigurationUtil.getStratusBucketDataSpace());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Failed to get CommonBean instance", e);
			return MMResult.error(MMErrorCode.IMPORT_FAILED);
		}

		// Counts only the bytes of non-meta entries and is compared against MAX_IMPORT_SIZE across
		// the whole archive.
		long totalBytesRead = 0;
		Set<String> importedRequests = new HashSet<>();
		Set<String> skippedRequests = new HashSet<>();
		List<String> uploadedObjects = new ArrayList<>();
		// Holds the pre-import meta of requests that got META_ONLY_UPDATE, keyed by request name,
		// so cleanup can restore rather than trash them.
		Map<String, JSONObject> metaOnlySnapshots = new HashMap<>();

		try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(request.getInputStream())))
		{
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null)
			{
				if (entry.isDirectory())
				{
					zipIn.closeEntry();
					continue;
				}

				String fileName = entry.getName();
				if (!fileName.endsWith(".json"))
				{
					zipIn.closeEntry();
					continue;
				}

				boolean isMetaFile = false;

				// Example: "MM_QUERY_req1.json" gives key "MM_QUERY_req1", request name "req1" and
				// the query-view TTL; any other prefix is ignored.
				String stratusKey = fileName.replace(".json", "");
				String requestName;
				long ttl;

				if (fileName.startsWith("MM_META_"))
				{
					requestName = fileName.substring("MM_META_".length()).replace(".json", "");
					ttl = MethodMonitorConfigurationUtil.getTtlForStratusInSeconds();
					isMetaFile = true;
				}
				else if (fileName.startsWith("MM_QUERY_"))
				{
					requestName = fileName.substring("MM_QUERY_".length()).replace(".json", "");
					ttl = MethodMonitorConfigurationUtil.getTtlForStratusQueryViewInSeconds();
				}
				else if (fileName.startsWith("MM_INSIGHTS_"))
				{
					requestName = fileName.substring("MM_INSIGHTS_".length()).replace(".json", "");
					ttl = MethodMonitorConfigurationUtil.getTtlForStratusInSeconds();
				}
				else if (fileName.startsWith("MM_MAIN_"))
				{
					requestName = fileName.substring("MM_MAIN_".length()).replace(".json", "");
					ttl = MethodMonitorConfigurationUtil.getTtlForStratusInSeconds();
				}
				else
				{
					zipIn.closeEntry();
					continue;
				}

				// These two checks only affect entries that come after the request's meta entry,
				// because the meta decides the outcome when it is read.
				if (skippedRequests.contains(requestName))
				{
					zipIn.closeEntry();
					continue;
				}

				if (metaOnlySnapshots.containsKey(requestName) && !isMetaFile)
				{
					zipIn.closeEntry();
					continue;
				}

				try
				{
					// A non-meta entry for a request not yet imported in this run is dropped if a
					// meta already exists in Stratus, which protects existing requests when the
					// meta entry appears later in the ZIP.
					if (!isMetaFile && !importedRequests.contains(requestName) && metaExists(requestName))
					{
						zipIn.closeEntry();
						continue;
					}

					// The lambda needs an effectively final copy because totalBytesRead is
					// reassigned in this loop.
					final long currentTotalBytes = totalBytesRead;
					ObjectCreateConfig config = createObjectConfig(ttl);

					if (isMetaFile)
					{
						MetaParsingResult metaParsingResult = MangoBean
							.newBiter(MethodMonitorConfigurationUtil.getStratusBucketDataSpace(), TransactionType._REQUIRES)
							.sourBite(() -> {
								// The meta is parsed straight from the ZIP stream, so the read
								// must finish inside this call before the next entry is opened.
								return parseAndWriteMetaToStratus(zipIn, stratusKey, config, request, metaOnlySnapshots);
							});

						if (metaParsingResult == MetaParsingResult.SKIP_REQUEST)
						{
							skippedRequests.add(requestName);
							zipIn.closeEntry();
							continue;
						}
						else if (metaParsingResult == MetaParsingResult.META_ONLY_UPDATE)
						{
							// The meta key is recorded so a later failure restores the snapshot
							// instead of leaving the merged meta.
							uploadedObjects.add(stratusKey);
							importedRequests.add(requestName);
							zipIn.closeEntry();
							continue;
						}

						importedRequests.add(requestName);
					}
					else
					{
						// The callback returns the entry's byte count, which is added to the
						// running total used by the next entry's size check.
						totalBytesRead += (Long) MangoBean
							.newBiter(MethodMonitorConfigurationUtil.getStratusBucketDataSpace(), TransactionType._REQUIRES)
							.sourBite(() -> {
								return streamToStratus(zipIn, stratusKey, config, currentTotalBytes);
							});
					}

					uploadedObjects.add(stratusKey);
				}
				catch (ImportSizeLimitExceededException e)
				{
					// The key being uploaded when the limit hit is not yet in uploadedObjects, so
					// only earlier uploads are rolled back here.
					cleanupUploadedObjects(commonBean, uploadedObjects, metaOnlySnapshots);
					return MMResult.error(MMErrorCode.ARCHIVE_TOO_LARGE);
				}
				catch (Exception e)
				{
					LOGGER.log(Level.SEVERE, "Failed to upload " + stratusKey + " to Stratus", e);
					cleanupUploadedObjects(commonBean, uploadedObjects, metaOnlySnapshots);
					return MMResult.error(MMErrorCode.IMPORT_FAILED);
				}

				zipIn.closeEntry();
			}
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, "Error reading import zip", e);
			cleanupUploadedObjects(commonBean, uploadedObjects, metaOnlySnapshots);
			return MMResult.error(MMErrorCode.EXTRACTION_FAILED);
		}

		// Success reports which request names were imported and which were skipped because the
		// importer already had access.
		return MMResult.success(new ImportData(importedRequests, skippedRequests).toJSON());
	}

	/**
	 * Parses a {@code MM_META_} JSON entry from the ZIP, merges the importer's
	 * ZUID into {@code sharedAccess}, and writes the result to Stratus.
	 *
	 * <ul>
	 *   <li>Meta already in Stratus with {@code sharedAccess} &mdash; skips the
	 *       request if the importer's ZUID is already present, otherwise appends it
	 *       to the stored list and keeps the stored meta for rollback.</li>
	 *   <li>ZIP has {@code sharedAccess} &mdash; keeps its entries only when the
	 *       source {@code dc} matches the current DC, then appends the importer's ZUID.</li>
	 *   <li>Otherwise &mdash; uses the source {@code owner} (if any) and the
	 *       importer's ZUID.</li>
	 * </ul>
	 *
	 * @param zipIn              current ZipInputStream positioned at the meta entry
	 * @param stratusKey         full Stratus key (e.g. {@code MM_META_requestId})
	 * @param config             configured Stratus object create config
	 * @param request            HTTP request containing importer session info for ZUID construction
	 * @param metaOnlySnapshots  map to store original meta for meta-only-update rollback
	 * @return enum indicating how the meta was parsed and written
	 * @throws Exception if ZUID construction or Stratus write fails
	 */
	private MetaParsingResult parseAndWriteMetaToStratus(ZipInputStream zipIn, String stratusKey, ObjectCreateConfig config, HttpServletRequest request,
			Map<String, JSONObject> metaOnlySnapshots) throws Exception
	{
		// The reader is left open on purpose, because closing it would close the ZipInputStream
		// and end the import loop.
		JSONObject zipMetaJson = new JSONObject(new JSONTokener(new InputStreamReader(zipIn, "UTF-8")));

		JSONObject source = zipMetaJson.optJSONObject("source");
		if (source == null)
		{
			source = new JSONObject();
		}

		// A non-positive ZUID aborts with an exception, which importBundle turns into
		// IMPORT_FAILED with full rollback.
		long zuidValue = MethodMonitorZUIDConstructor.getInstance().getZUID(request);
		if (zuidValue <= 0)
		{
			LOGGER.log(Level.WARNING, "Invalid ZUID (" + zuidValue + ") during import -- aborting meta write");
			throw new Exception("Invalid ZUID: " + zuidValue);
		}
		String currentZUID = String.valueOf(zuidValue);

		final CommonBean commonBean = CommonBeanImpl.getInstance(MethodMonitorConfigurationUtil.getStratusBucketDataSpace());
		JSONObject existingMeta = commonBean.getMMTree(stratusKey);

		String sourceDC = source.optString("dc", "");
		String currentDC = MethodMonitorConfigProvider.getInstance().getDataCentre();
		// A missing "dc" is read as an empty string and compared as is; any mismatch drops the
		// ZIP's sharedAccess list below.
		boolean isDiffDC = !sourceDC.equals(currentDC);

		Set<String> sharedAccessSet = new HashSet<>();
		MetaParsingResult metaParsingResult = MetaParsingResult.NEW_IMPORT;

		// Example: stored ["111","222"] with importer 333 gives {111,222,333} and
		// META_ONLY_UPDATE, while importer 222 returns SKIP_REQUEST before anything is written.
		if (existingMeta != null && existingMeta.has("sharedAccess"))
		{
			JSONArray existingAccess = existingMeta.getJSONArray("sharedAccess");

			for (int i = 0; i < existingAccess.length(); i++)
			{
				String uid = String.valueOf(existingAccess.get(i));

				if (currentZUID.equals(uid))
				{
					return MetaParsingResult.SKIP_REQUEST;
				}

				sharedAccessSet.add(uid);
			}

			sharedAccessSet.add(currentZUID);
			metaParsingResult = MetaParsingResult.META_ONLY_UPDATE;

			String requestName = stratusKey.substring("MM_META_".length());
			// The snapshot is taken before the write below overwrites the stored meta, so rollback
			// can put the old object back.
			metaOnlySnapshots.put(requestName, existingMeta);
		}
		else if (zipMetaJson.has("sharedAccess"))
		{
			if (!isDiffDC)
			{
				JSONArray zipAccess = zipMetaJson.getJSONArray("sharedAccess");
				for (int i = 0; i < zipAccess.length(); i++)
				{
					sharedAccessSet.add(String.valueOf(zipAccess.get(i)));
				}
			}
			// Across data centres the ZIP's IDs are discarded and only the importer gets access.
			sharedAccessSet.add(currentZUID);
		}
		else
		{
			String sourceOwner = source.optString("owner", "");
			if (!sourceOwner.isEmpty())
			{
				sharedAccessSet.add(sourceOwner);
			}
			sharedAccessSet.add(currentZUID);
		}

		// Built from a HashSet, so duplicates are removed and the array order is unspecified; the
		// ZIP's meta body, with this list, replaces any stored meta.
		zipMetaJson.put("sharedAccess", new JSONArray(sharedAccessSet));

		CommonBeanImpl.getInstance(MethodMonitorConfigurationUtil.getStratusBucketDataSpace()).putMMFile(config, zipMetaJson, stratusKey);
		return metaParsingResult;
	}

	/**
	 * Streams a non-meta entry from the ZIP directly to Stratus in chunks.
	 */
	private long streamToStratus(InputStream inputStream, String stratusKey,
			ObjectCreateConfig config, long currentTotalBytes) throws Exception
	{
		long bytesRead = 0;
		// The limit is checked after each read but before its chunk is written. Example: with
		// 9,000 bytes already counted, a limit of 10,000 and a first read of 1,500, the sum of
		// 10,500 throws and that chunk is never written.
		try (OutputStream stratusOut = MethodMonitorStratusUtil.getBucket().createObject(stratusKey, config))
		{
			byte[] buffer = new byte[8192];
			int len;
			while ((len = inputStream.read(buffer)) != -1)
			{
				bytesRead += len;
				if (currentTotalBytes + bytesRead > MAX_IMPORT_SIZE)
				{
					throw new ImportSizeLimitExceededException();
				}
				stratusOut.write(buffer, 0, len);
			}
		}
		return bytesRead;
	}

	/**
	 * Cleans up objects uploaded to Stratus when an import fails.
	 *
	 * <p>For {@code MM_META_} entries that existed before the import (i.e., in
	 * {@code metaOnlySnapshots}), the original meta is restored. For entries that
	 * were new imports, the objects are trashed.</p>
	 */
	private void cleanupUploadedObjects(CommonBean commonBean, List<String> objectKeys, Map<String, JSONObject> metaOnlySnapshots)
	{
		// Each key has its own try block so one failed cleanup is logged and the rest still run.
		for (String key : objectKeys)
		{
			try
			{
				if (key.startsWith("MM_META_"))
				{
					String requestName = key.substring("MM_META_".length());
					if (metaOnlySnapshots.containsKey(requestName))
					{
						JSONObject originalMeta = metaOnlySnapshots.get(requestName);
						// Restored meta gets the general TTL, the same one a meta entry receives
						// on import.
						ObjectCreateConfig config = createObjectConfig(MethodMonitorConfigurationUtil.getTtlForStratusInSeconds());
						CommonBeanImpl.getInstance(MethodMonitorConfigurationUtil.getStratusBucketDataSpace()).putMMFile(config, originalMeta, key);
						continue;
					}
				}
				// Keys not backed by a snapshot were created by this import, so they are trashed.
				commonBean.trashObject(key);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Failed to cleanup uploaded object: " + key, e);
			}
		}
	}

	/**
	 * Thrown when the cumulative uncompressed size of imported data exceeds
	 * the import size limit.
	 */
	private static class ImportSizeLimitExceededException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Creates an {@link ObjectCreateConfig} with the given TTL.
	 */
	private ObjectCreateConfig createObjectConfig(long ttl)
	{
		ObjectCreateConfig config = ObjectCreateConfig.newInstance();
		config.setTTL(ttl);
		// Overwriting lets an import replace objects already present under the same key, which the
		// meta-only update and its rollback both depend on.
		config.overwriteExisting();
		return config;
	}
}
