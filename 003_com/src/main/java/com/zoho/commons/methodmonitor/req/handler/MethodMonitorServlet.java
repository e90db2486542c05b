/*
 * Serves four internal Method Monitor routes by matching the request URI in doGet and doPost and
 * handing each route to one handler method. Every handler writes its outcome through MMResult as
 * JSON, except a successful export, which streams a zip built by MMBundleHandler. File listing and
 * tree lookup branch on MMThreadLocal.isProduction(): production reads from the "public"
 * CommonBeanImpl store, and for listings keeps only trees whose owner or sharedAccess entry
 * matches the caller's ZUID. Other modes read the local directory without a ZUID filter. The
 * handlers share no state beyond the static logger.
 */
package com.zoho.commons.methodmonitor.req.handler;

import com.zoho.commons.file.stratus.ObjectInfo;
import com.zoho.commons.methodmonitor.client.CommonBeanImpl;
import com.zoho.commons.methodmonitor.client.MMThreadLocal;
import com.zoho.commons.methodmonitor.client.io.MMBundleHandler;
import com.zoho.commons.methodmonitor.client.io.MMReader;
import com.zoho.commons.methodmonitor.client.result.MMResult;
import com.zoho.commons.methodmonitor.client.result.exception.MMErrorCode;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatch servlet for Method Monitor.
 * <p>
 * Routes:
 * <ul>
 *   <li>{@code GET  /_mm/internal/getMMFiles}      — list available MM files (filtered by ZUID)</li>
 *   <li>{@code GET  /_mm/internal/getMMTree}        — fetch JSON tree for a specific MM file</li>
 *   <li>{@code POST /_mm/internal/importBundle}     — import a .zip bundle</li>
 *   <li>{@code GET  /_mm/internal/exportBundle}     — export selected call trees as a .zip bundle</li>
 * </ul>
 */
public class MethodMonitorServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(MethodMonitorServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The switch compares the whole request URI, which includes the context path but not the
        // query string, so a path with a trailing slash or a different prefix falls through to the
        // 404 default.
        String reqUri = req.getRequestURI();
        switch (reqUri) {
            case "/_mm/internal/getMMTree":
                getMMTree(req, resp);
                break;
            case "/_mm/internal/getMMFiles":
                getMMFiles(req, resp);
                break;
            case "/_mm/internal/exportBundle":
                // Export is wrapped here because handleExportBundle declares Exception; any
                // failure is logged and answered with the EXPORT_FAILED status and a JSON error
                // body.
                try {
                    handleExportBundle(req, resp);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "[METHOD MONITOR] Exception in exporting MM Bundle", e);
                    resp.setContentType("application/json");
                    resp.setStatus(MMErrorCode.EXPORT_FAILED.getHttpStatus());
                    MMResult.error(MMErrorCode.EXPORT_FAILED).write(resp.getWriter());
                }
                break;
            default:
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                break;
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String reqUri = req.getRequestURI();
        // Only the import route accepts POST; every other URI, including the three GET routes,
        // gets 404 here.
        switch (reqUri) {
            case "/_mm/internal/importBundle":
                handleImportBundle(req, resp);
                break;
            default:
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                break;
        }
    }

    /* ======================================================================
     * Bundle Import / Export
     * ====================================================================== */

    /**
     * Imports a {@code .zip} bundle and writes the resulting {@link MMResult} as JSON.
     * <p>
     * <b>Delegates to {@link MMBundleHandler#importBundle(HttpServletRequest)}</b>.
     *
     * @param request  POST request carrying the bundle
     * @param response JSON result of the import
     */
    public void handleImportBundle(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        // Content type is set before the try so the JSON error written by the catch block is
        // labelled too.
        response.setContentType("application/json");

        try {
            MMResult result = MMBundleHandler.importBundle(request);

            if (result.isSuccess()) {
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                MMErrorCode errorCode = result.getErrorCode();
                // A failed result without an error code falls back to 500, so a status is set
                // before the body is written.
                response.setStatus(errorCode != null ? errorCode.getHttpStatus() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

            result.write(response.getWriter());

        } catch (Exception e) {
            // Exceptions from the import or from writing the result end here with IMPORT_FAILED
            // and 500.
            LOGGER.log(Level.SEVERE, "[METHOD MONITOR] Exception in importing MM Bundle", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            MMResult.error(MMErrorCode.IMPORT_FAILED).write(response.getWriter());
        }
    }

    /**
     * Exports selected MM JSON tree files as a {@code .zip} bundle.
     * <p>
     * Query params:
     * <ul>
     *   <li>{@code fileNames} — comma-separated file keys</li>
     *   <li>{@code includeQuery} (optional, default true)</li>
     *   <li>{@code includeMethod} (optional, default true)</li>
     * </ul>
     * <p>
     * <b>Delegates to {@link MMBundleHandler#writeExportZip}</b> for ZIP writing.
     *
     * @param request  GET with query params
     * @param response streams {@code application/zip} or JSON error
     */
    public void handleExportBundle(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String fileNamesParam = request.getParameter("fileNames");
        // split drops trailing empty pieces, so "a,b," yields two names, while an empty parameter
        // yields one empty name rather than none; a missing parameter yields an empty array.
        String[] fileNames = fileNamesParam != null ? fileNamesParam.split(",") : new String[0];
        // Only the exact lowercase string "false" turns an option off; a missing value, "FALSE" or
        // any other text leaves it on.
        boolean includeQuery = !"false".equals(request.getParameter("includeQuery"));
        boolean includeMethod = !"false".equals(request.getParameter("includeMethod"));

        // Validate
        MMErrorCode error = MMBundleHandler.validateExport(fileNamesParam, fileNames.length);
        // Validation gets both the raw parameter and the parsed count, and a non-null code stops
        // the request before any zip header is set, so the error goes out as JSON.
        if (error != null) {
            response.setContentType("application/json");
            response.setStatus(error.getHttpStatus());
            MMResult.error(error).write(response.getWriter());
            return;
        }

        // Stream the ZIP directly to the response
        response.setContentType("application/zip");
        // The download name carries the number of requested keys, e.g. fileNames=a,b gives
        // mm-export-2-requests.zip.
        response.setHeader("Content-Disposition",
                "attachment; filename=\"mm-export-" + fileNames.length + "-requests.zip\"");
        response.setStatus(HttpServletResponse.SC_OK);

        // The zip is written straight into the servlet output stream after headers and status are
        // set; exceptions propagate to the catch in doGet.
        MMBundleHandler.writeExportZip(fileNames, includeQuery, includeMethod, response.getOutputStream());
    }

    /* ======================================================================
     * File listing / tree routes
     * ====================================================================== */

    public void getMMFiles(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        JSONArray responseArray = new JSONArray();
        try {
            // Only this branch filters by caller; the local-directory branch below returns its
            // files without a ZUID check.
            if (MMThreadLocal.isProduction()) {
                String zuidString = request.getParameter("sharedZuid");
                Long zuid;

                if (Objects.isNull(zuidString)) {
                    // With no sharedZuid parameter the ZUID is taken from the request itself via
                    // MethodMonitorZUIDConstructor.
                    zuid = MethodMonitorZUIDConstructor.getInstance().getZUID(request);
                } else {
                    try {
                        zuid = Long.valueOf(zuidString);
                    } catch (NumberFormatException e) {
                        // A non-numeric sharedZuid, e.g. "12ab", gets 400 with a JSON error naming
                        // the bad value.
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        MMResult.error(MMErrorCode.INVALID_ZUID_FORMAT, "Invalid ZUID format: " + zuidString)
                                .write(response.getWriter());
                        return;
                    }
                    // A shared ZUID lists files only for the caller it names.
                    if (zuid != MethodMonitorZUIDConstructor.getInstance().getZUID(request)) {
                        // A mismatch is answered with a container error page rather than an
                        // MMResult body.
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                }

                List<ObjectInfo> objectList = null;
                try {
                    objectList = CommonBeanImpl.getInstance("public").getMMFiles();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    // Listing failures are logged and rethrown so the outer catch answers with
                    // FETCH_FILES_FAILED; failures on single objects below are only logged and
                    // skipped.
                    throw e;
                }

                if (Objects.nonNull(objectList)) {
                    for (ObjectInfo object : objectList) {
                        try {
                            // Each listed key is loaded as a full tree so its source.owner and
                            // sharedAccess fields can be checked, and that whole tree object is
                            // what goes into the response.
                            JSONObject metaObject = CommonBeanImpl.getInstance("public").getMMTree(object.getObjectKey());
                            if (metaObject != null) {
                                JSONObject source = metaObject.optJSONObject("source");
                                String owner = source != null ? source.optString("owner", "") : "";
                                // Owner and ZUID are compared as strings, so an owner stored as
                                // "42" matches ZUID 42; a missing source or owner gives an empty
                                // string that matches no numeric ZUID.
                                boolean hasAccess = owner.equals(String.valueOf(zuid));

                                if (!hasAccess && metaObject.has("sharedAccess")) {
                                    JSONArray sharedAccess = metaObject.getJSONArray("sharedAccess");
                                    for (int i = 0; i < sharedAccess.length(); i++) {
                                        // Entries are turned into strings before comparison, so
                                        // numeric and string ZUIDs in sharedAccess both match; the
                                        // loop stops at the first hit.
                                        boolean hasSharedAccess = String.valueOf(zuid).equals(String.valueOf(sharedAccess.get(i)));
                                        if (hasSharedAccess) {
                                            hasAccess = true;
                                            break;
                                        }
                                    }
                                }

                                if (hasAccess) {
                                    responseArray.put(metaObject);
                                }
                            }
                        } catch (Exception e) {
                            // An unreadable object is skipped so one bad file does not fail the
                            // whole listing.
                            LOGGER.log(Level.WARNING, "Failed to read metadata for object: " + object.getObjectKey(), e);
                        }
                    }
                }
            } else {
                responseArray = MMReader.getMMFilesFromLocalDirectory();
            }
            response.setStatus(HttpServletResponse.SC_OK);
            MMResult.success(responseArray).write(response.getWriter());

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in fetching MMFiles", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            MMResult.error(MMErrorCode.FETCH_FILES_FAILED).write(response.getWriter());
        }
    }

    public void getMMTree(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        String fileName = request.getParameter("key");

        // A key that is missing, empty or only whitespace is rejected before any store is read; a
        // key with surrounding spaces is passed on untrimmed.
        if (fileName == null || fileName.trim().isEmpty()) {
            response.setStatus(MMErrorCode.MISSING_PARAMETER.getHttpStatus());
            MMResult.error(MMErrorCode.MISSING_PARAMETER).write(response.getWriter());
            return;
        }

        try {
            JSONObject treeObject = null;
            // Production reads the tree from the "public" CommonBeanImpl store and other modes
            // read it through MMReader; unlike getMMFiles, no ZUID comparison is made here.
            if (MMThreadLocal.isProduction()) {
                treeObject = CommonBeanImpl.getInstance("public").getMMTree(fileName);
            } else {
                treeObject = MMReader.getTreeJSON(fileName);
            }

            // A null tree maps to TREE_NOT_FOUND, kept apart from the INTERNAL_ERROR used when the
            // read throws.
            if (treeObject == null) {
                response.setStatus(MMErrorCode.TREE_NOT_FOUND.getHttpStatus());
                MMResult.error(MMErrorCode.TREE_NOT_FOUND).write(response.getWriter());
                return;
            }

            response.setStatus(HttpServletResponse.SC_OK);
            MMResult.success(treeObject).write(response.getWriter());

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in fetching MMTree", e);
            response.setStatus(MMErrorCode.INTERNAL_ERROR.getHttpStatus());
            MMResult.error(MMErrorCode.INTERNAL_ERROR).write(response.getWriter());
        }
    }
}
