package com.zoho.commons.methodmonitor.client.io;

import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.io.bundle.MMBundleDevImpl;
import com.zoho.commons.methodmonitor.client.io.bundle.MMBundleMode;
import com.zoho.commons.methodmonitor.client.io.bundle.MMBundleProductionImpl;
import com.zoho.commons.methodmonitor.client.result.MMResult;
import com.zoho.commons.methodmonitor.client.result.exception.MMErrorCode;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Dispatches MM export/import calls to the appropriate mode-specific
 * {@link MMBundleMode} implementation based on the runtime environment.
 */
public class MMBundleHandler {

    /**
     * Re-exported so callers can read the export limit without referring to the bundle package.
     */
    public static final int MAX_EXPORT_FILES = MMBundleMode.MAX_EXPORT_FILES;

    /**
     * Builds a fresh instance on every call. The mode is decided per call, so consecutive calls
     * may use different implementations.
     */
    private static MMBundleMode getInstance() {
        if (MMThreadLocal.isProduction()) {
            return new MMBundleProductionImpl();
        }
        return new MMBundleDevImpl();
    }

    /**
     * Validates the export request parameters.
     *
     * @return an error code if invalid, or {@code null} if validation passed
     */
    public static MMErrorCode validateExport(String fileNamesParam, int fileCount) {
        return MMBundleMode.validateExport(fileNamesParam, fileCount);
    }

    /**
     * Imports the MM JSON files contained in the uploaded ZIP.
     */
    public static MMResult importBundle(HttpServletRequest request) throws IOException {
        return getInstance().importBundle(request);
    }

    /**
     * Writes a ZIP bundle containing the META JSON, tree file, query file, and
     * insights file for the specified tree files to the given output stream.
     */
    public static void writeExportZip(String[] fileNames, boolean includeQuery, boolean includeMethod,
                                      OutputStream outputStream) throws Exception {
        getInstance().writeExportZip(fileNames, includeQuery, includeMethod, outputStream);
    }
}
