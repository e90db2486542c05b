package com.zoho.commons.file.stratus;

import com.zoho.commons.util.handler.Handles;

/**
 * Interface for handling authorization of Stratus REST API requests.
 */
public interface StratusRESTApiHandler extends Handles {

    /**
     * Authorize the download request.
     *
     * @param objectDetails The details of the REST API request.
     * @return True if the request is authorized for download, false otherwise.
     */
    boolean authorizeDownload(RESTApiDetails objectDetails);

    /**
     * Authorize the upload request.
     *
     * @param objectDetails The details of the REST API request.
     * @return True if the request is authorized for upload, false otherwise.
     */
    boolean authorizeUpload(RESTApiDetails objectDetails);
}
