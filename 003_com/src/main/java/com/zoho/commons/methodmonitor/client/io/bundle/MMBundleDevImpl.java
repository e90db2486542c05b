/*
 * Implements bundle export and import against the configured local directory. The export hooks
 * build names as a prefix plus requestName plus ".json", using MM_META_, MM_MAIN_, MM_QUERY_ or
 * MM_INSIGHTS_. Through isInBaseDir they only touch files whose canonical path stays under the
 * base directory, and they skip missing files silently. importBundle streams a ZIP from the
 * request body into that directory without overwriting existing files, and meta entries decide
 * which requests are reported as imported or skipped.
 */
package com.zoho.commons.methodmonitor.client.io.bundle;

import com.zoho.commons.methodmonitor.client.MethodMonitorConfigProvider;
import com.zoho.commons.methodmonitor.client.dataholder.ImportData;
import com.zoho.commons.methodmonitor.client.result.MMResult;
import com.zoho.commons.methodmonitor.client.result.exception.MMErrorCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Dev/local mode implementation of {@link MMBundleMode}. Reads and writes
 * MM JSON files from a filesystem directory on disk.
 */
public class MMBundleDevImpl extends MMBundleMode {

    private String getBasePath() {
        return MethodMonitorConfigProvider.getInstance().getMethodMonitorLocalDirPath();
    }

    private boolean isInBaseDir(File file) {
        try {
            // The separator is appended only when it is missing. This stops a file under /data/mm2
            // from matching base /data/mm.
            String basePrefix = new File(new File(getBasePath()), "").getCanonicalPath();
            if (!basePrefix.endsWith(File.separator)) {
                basePrefix += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePrefix);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside the base directory, so callers
            // skip it or reject it.
            return false;
        }
    }

    @Override
    protected boolean metaExists(String requestName) {
        File metaFile = new File(getBasePath(), "MM_META_" + requestName + ".json");
        // A requestName such as "../other" resolves outside the base directory and reports false,
        // so writeExportZip skips that name.
        return isInBaseDir(metaFile) && metaFile.exists();
    }

    @Override
    protected JSONObject readMetaJson(String requestName) throws IOException {
        File metaFile = new File(getBasePath(), "MM_META_" + requestName + ".json");
        if (!isInBaseDir(metaFile)) {
            throw new IOException("Invalid request name: " + requestName);
        }
        return readJsonFile(metaFile);
    }

    @Override
    protected void addTreeFileToZip(ZipOutputStream zipOut, String requestName) throws IOException {
        File treeFile = new File(getBasePath(), "MM_MAIN_" + requestName + ".json");
        // A missing tree file adds no entry, so the ZIP can hold a meta file whose tree file is
        // absent. The same holds for query and insights files.
        if (isInBaseDir(treeFile) && treeFile.exists()) {
            addFileToZip(zipOut, treeFile, "MM_MAIN_" + requestName + ".json");
        }
    }

    @Override
    protected void addQueryFileToZip(ZipOutputStream zipOut, String requestName) throws IOException {
        File queryFile = new File(getBasePath(), "MM_QUERY_" + requestName + ".json");
        if (isInBaseDir(queryFile) && queryFile.exists()) {
            addFileToZip(zipOut, queryFile, "MM_QUERY_" + requestName + ".json");
        }
    }

    @Override
    protected void addInsightsFileToZip(ZipOutputStream zipOut, String requestName) throws IOException {
        File insightsFile = new File(getBasePath(), "MM_INSIGHTS_" + requestName + ".json");
        if (isInBaseDir(insightsFile) && insightsFile.exists()) {
            addFileToZip(zipOut, insightsFile, "MM_INSIGHTS_" + requestName + ".json");
        }
    }

    @Override
    public MMResult importBundle(HttpServletRequest request) throws IOException {
        String contentType = request.getContentType();
        // This is a case-insensitive substring match, so a value such as "application/zip;
        // charset=binary" is also accepted.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("application/zip")) {
            return MMResult.error(MMErrorCode.INVALID_CONTENT_TYPE);
        }

        // Bytes are counted across all entries, so MAX_IMPORT_SIZE caps the extracted size of the
        // whole archive, not of each file.
        long totalBytesWritten = 0;
        Set<String> importedRequests = new HashSet<>();
        // skippedRequests holds requests whose meta file already exists on disk. importedRequests
        // holds requests whose meta file was written in this call.
        Set<String> skippedRequests = new HashSet<>();
        List<File> extractedFiles = new ArrayList<>();

        try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(request.getInputStream()))) {
            String basePath = getBasePath();
            File destDir = new File(basePath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            String destDirPath = destDir.getCanonicalPath();

            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    zipIn.closeEntry();
                    continue;
                }

                String fileName = entry.getName();
                // Only .json entries with one of the four prefixes are extracted. Any other entry
                // is passed over without writing anything.
                if (!fileName.endsWith(".json")) {
                    zipIn.closeEntry();
                    continue;
                }

                boolean isMetaJsonFile = false;
                String requestName;
                if (fileName.startsWith("MM_META_")) {
                    // The prefix is stripped and every ".json" occurrence is removed. For example,
                    // MM_META_abc.json gives requestName abc, so all four files of one request
                    // share that key.
                    requestName = fileName.substring("MM_META_".length()).replace(".json", "");
                    isMetaJsonFile = true;
                } else if (fileName.startsWith("MM_QUERY_")) {
                    requestName = fileName.substring("MM_QUERY_".length()).replace(".json", "");
                } else if (fileName.startsWith("MM_INSIGHTS_")) {
                    requestName = fileName.substring("MM_INSIGHTS_".length()).replace(".json", "");
                } else if (fileName.startsWith("MM_MAIN_")) {
                    requestName = fileName.substring("MM_MAIN_".length()).replace(".json", "");
                } else {
                    zipIn.closeEntry();
                    continue;
                }

                // Reject entries that would resolve outside the destination directory
                File outFile = new File(destDir, fileName);
                // MM_META_/../../x.json passes the prefix and extension checks but resolves
                // outside destDir. Such an entry ends the whole import with an error.
                if (!outFile.getCanonicalPath().startsWith(destDirPath + File.separator)) {
                    zipIn.closeEntry();
                    return MMResult.error(MMErrorCode.SECURITY_VIOLATION);
                }

                // This depends on entry order. A request is skipped only after its meta entry has
                // been seen, so its other files are skipped only if they come after that meta
                // entry in the ZIP.
                if (skippedRequests.contains(requestName)) {
                    zipIn.closeEntry();
                    continue;
                }

                // Existing files are never overwritten. An existing meta file also marks its
                // request as skipped for all later entries.
                if (outFile.exists()) {
                    if (isMetaJsonFile) {
                        skippedRequests.add(requestName);
                    }
                    zipIn.closeEntry();
                    continue;
                }

                // The file is recorded before writing, so an overrun or IOException partway
                // through still deletes this partial file.
                extractedFiles.add(outFile);

                try (FileOutputStream fos = new FileOutputStream(outFile);
                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                    int bytesRead;
                    while ((bytesRead = zipIn.read(buffer)) != -1) {
                        totalBytesWritten += bytesRead;
                        // With the 1000 MB limit, the read that takes the running total to 1000 MB
                        // plus one byte stops the import. Everything written in this call is
                        // deleted first.
                        if (totalBytesWritten > MAX_IMPORT_SIZE) {
                            cleanupExtractedFiles(extractedFiles);
                            return MMResult.error(MMErrorCode.ARCHIVE_TOO_LARGE);
                        }
                        bos.write(buffer, 0, bytesRead);
                    }
                }
                // Only meta files mark a request as imported. A ZIP holding only tree or query
                // files writes them but reports no request.
                if (isMetaJsonFile) {
                    importedRequests.add(requestName);
                }
                zipIn.closeEntry();
            }
        } catch (IOException e) {
            cleanupExtractedFiles(extractedFiles);
            LOGGER.log(Level.SEVERE, "Error during import", e);
            return MMResult.error(MMErrorCode.EXTRACTION_FAILED);
        }

        return MMResult.success(new ImportData(importedRequests, skippedRequests).toJSON());
    }

    private JSONObject readJsonFile(File file) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            return new JSONObject(new JSONTokener(bis));
        }
    }

    private void addFileToZip(ZipOutputStream zipOut, File file, String entryName) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            addStreamToZip(zipOut, bis, entryName);
        }
    }

    private void cleanupExtractedFiles(List<File> files) {
        // A failed deletion is only logged, so cleanup continues through the list and the caller's
        // error result is still returned.
        for (File file : files) {
            try {
                if (file.exists() && !file.delete()) {
                    LOGGER.log(Level.WARNING, "Failed to cleanup file: " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error cleaning up file: " + file.getAbsolutePath(), e);
            }
        }
    }
}
