/*
 * Uploads a batch of log records to the upload endpoint as a multipart file.
 * LQHttpHandler.executePost reads getURL and getParams for the query string and getEntity for the
 * body. getEntity writes each record as one JSON line to a temporary file, then wraps a stream
 * over that file in a multipart part named file. The app id, log type and record list arrive
 * through the constructor and are held by LogSenderResource.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.data.LogRecordImpl;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;
import com.zoho.queue.shaded.org.apache.http.HttpEntity;
import com.zoho.queue.shaded.org.apache.http.entity.ContentType;
import com.zoho.queue.shaded.org.apache.http.entity.mime.HttpMultipartMode;
import com.zoho.queue.shaded.org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogSenderAsFile extends LogSenderResource implements HttpCaller {

    /**
     * Built once, when the class loads, from the log.query.domain property.
     */
    private static final String URL = "https://" + ZCLProperties.getString("log.query.domain") + LQConstants.Endpoint.UPLOAD_FILE.getEndpoint();


    public LogSenderAsFile(String appID, String logType, List<LogRecord> recordList) {
        super(appID, logType, recordList);
    }

    @Override
    public String getURL() {
        return URL;
    }

    @Override
    public Map<String, String> getParams() throws LQException {
        HashMap<String, String> params = new HashMap<>();
        params.put(LQConstants.LQApiParamKey.APP_ID.getKey(), appID);
        params.put(LQConstants.LQApiParamKey.LOG_TYPE.getKey(), logType);
        // Only app id and log type are sent as parameters; the records travel in the body.
        return addISCSignature(params);
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

    @Override
    public HttpEntity getEntity() throws IOException {
        // Each call writes to its own temporary file; this name is only sent as the part filename.
        String fileName = "logsFile.json";
        // createTempFile gives a unique name in the default temp directory, so calls running at
        // the same time do not overwrite each other.
        Path tempFile = Files.createTempFile("logsFile", ".json");
        // The writer closes before the file is reopened, so every line is flushed before it is
        // read.
        try (PrintWriter out = new PrintWriter(new FileWriter(tempFile.toFile()))) {
            // Each record must be a LogRecordImpl, or the cast throws ClassCastException; three
            // records give a three-line file.
            for (LogRecord record : recordList) {
                out.println(((LogRecordImpl) record).getJsonObject().toString());
            }
        }

        // DELETE_ON_CLOSE removes the temp file when this stream is closed, so the file stays on
        // disk until the entity's stream is closed.
        InputStream inputStream = Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addBinaryBody("file", inputStream, ContentType.create("application/json"), fileName);
        return builder.build();
    }
}
