package com.zoho.commons.methodmonitor.client.io.bundle;

import com.zoho.commons.methodmonitor.client.result.MMResult;
import com.zoho.commons.methodmonitor.client.result.exception.MMErrorCode;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Base class for MM bundle (export/import) operations. Contains all shared
 * validation and ZIP-handling logic. Subclasses implement mode-specific data
 * access, e.g. via filesystem ({@link MMBundleDevImpl}) or
 * {@link MMBundleProductionImpl}.
 */
public abstract class MMBundleMode {

    protected static final Logger LOGGER = Logger.getLogger(MMBundleMode.class.getName());

    /** 1000 MB */
    protected static final long MAX_IMPORT_SIZE = 1024L * 1024L * 1000L;

    /** Max files allowed in a single export */
    public static final int MAX_EXPORT_FILES = 5;

    /**
     * Validates export parameters that are common to every mode.
     *
     * @return an error code if invalid, or {@code null} if validation passed
     */
    public static MMErrorCode validateExport(String fileNamesParam, int fileCount) {
        // Checked before the count, so an empty selection reports NO_FILES_SELECTED even when the
        // count is also too high.
        if (fileNamesParam == null || fileNamesParam.trim().isEmpty()) {
            return MMErrorCode.NO_FILES_SELECTED;
        }
        if (fileCount > MAX_EXPORT_FILES) {
            return MMErrorCode.EXPORT_LIMIT_EXCEEDED;
        }
        return null;
    }

    /**
     * Imports the MM JSON files contained in the uploaded ZIP.
     */
    public abstract MMResult importBundle(HttpServletRequest request) throws IOException;

    /**
     * Writes a ZIP bundle containing the META JSON, tree file, query file, and
     * insights file for the specified tree files to the given output stream.
     */
    public void writeExportZip(String[] fileNames, boolean includeQuery, boolean includeMethod,
                               OutputStream outputStream) throws Exception {
        // Read once, so every META file in one bundle carries the same exportedAt value.
        long exportTime = System.currentTimeMillis();

        // Closing the zip stream also closes the caller's outputStream.
        try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(outputStream))) {
            for (String fileName : fileNames) {
                fileName = normalizeExportFileName(fileName.trim());
                // Blank or unknown names are skipped without error. If every name is skipped, the
                // result is a valid but empty ZIP.
                if (fileName.isEmpty() || !metaExists(fileName)) {
                    continue;
                }

                JSONObject metaJson = readMetaJson(fileName);
                metaJson.put("exportedAt", exportTime);
                metaJson.put("methodTracking", includeMethod);
                metaJson.put("queryTracking", includeQuery);
                // Removed so the exported META file does not point at a query file the bundle does
                // not contain.
                if (!includeQuery) {
                    metaJson.remove("queryFileName");
                }
                addJsonToZip(zipOut, metaJson, "MM_META_" + fileName + ".json");

                if (includeMethod) {
                    addTreeFileToZip(zipOut, fileName);
                }
                if (includeQuery) {
                    addQueryFileToZip(zipOut, fileName);
                }
                // Insights are added whatever the flags say.
                addInsightsFileToZip(zipOut, fileName);
            }
        }
    }

    // -------- Mode-specific data access --------

    protected abstract boolean metaExists(String requestName) throws Exception;

    protected abstract JSONObject readMetaJson(String requestName) throws Exception;

    protected abstract void addTreeFileToZip(ZipOutputStream zipOut, String requestName) throws Exception;

    protected abstract void addQueryFileToZip(ZipOutputStream zipOut, String requestName) throws Exception;

    protected abstract void addInsightsFileToZip(ZipOutputStream zipOut, String requestName) throws Exception;

    /**
     * Hook to normalize the requestName before use. Subclasses may override.
     */
    protected String normalizeExportFileName(String fileName) {
        return fileName;
    }

    // -------- Shared ZIP helpers --------

    protected void addStreamToZip(ZipOutputStream zipOut, InputStream inputStream, String entryName) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        zipOut.putNextEntry(entry);
        inputStream.transferTo(zipOut);
        zipOut.closeEntry();
    }

    protected void addJsonToZip(ZipOutputStream zipOut, JSONObject json, String entryName) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        zipOut.putNextEntry(entry);
        // Flushed rather than closed, because closing the writer would close zipOut and end the
        // whole archive.
        OutputStreamWriter writer = new OutputStreamWriter(zipOut, "UTF-8");
        json.write(writer, 2, 0);
        writer.flush();
        zipOut.closeEntry();
    }
}
