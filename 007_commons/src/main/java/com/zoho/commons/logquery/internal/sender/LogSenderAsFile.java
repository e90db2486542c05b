/*
 * Builds the HTTP upload request for a record batch. It supplies a fixed upload URL and query
 * parameters for the app ID, log type and a signature, with no headers. Its multipart body carries
 * the records as newline-separated JSON. LQHttpHandler.executePost calls getURL, getParams and
 * getEntity in that order.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.data.LogRecord;
import com.zoho.commons.logquery.data.LogRecordImpl;
import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.internal.LQConstants;
import com.zoho.commons.util.PropertiesUtil;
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

/*
Generate JSON file from Data Collected From User
 */
public class LogSenderAsFile extends LogSenderResource implements HttpCaller
{
	/**
	 * Built once at class load from the log.query.domain property plus the upload endpoint, so
	 * later property changes do not alter it.
	 */
	private static final String URL = "https://" + PropertiesUtil.ZCLProperties.getString("log.query.domain") + LQConstants.Endpoint.UPLOAD_FILE.getEndpoint();

	public LogSenderAsFile(String appID, String logType, List<LogRecord> recordList)
	{
		super(appID, logType, recordList);
	}

	@Override
	public String getURL()
	{
		return URL;
	}

	@Override
	public Map<String, String> getParams() throws LQException
	{
		HashMap<String, String> params = new HashMap<>();
		params.put(LQConstants.LQApiParamKey.APP_ID.getKey(), appID);
		params.put(LQConstants.LQApiParamKey.LOG_TYPE.getKey(), logType);
		return addISCSignature(params);
	}

	@Override
	public Map<String, String> getHeaders()
	{
		return null;
	}

	@Override
	public HttpEntity getEntity() throws IOException
	{
		// Records are written to a temporary file of their own, one JSON object per line, then read
		// back as the upload body.
		String fileName = "logsFile.json";
		Path tempFile = Files.createTempFile("logsFile", ".json");
		try (PrintWriter out = new PrintWriter(new FileWriter(tempFile.toFile())))
		{
			// Every record must be a LogRecordImpl, or this cast throws ClassCastException.
			for (LogRecord record : recordList)
				out.println(((LogRecordImpl) record).getJsonObject().toString());
		}

		// DELETE_ON_CLOSE ties removal of the temporary file to closing this stream, which the
		// multipart entity reads from when the request body is written.
		InputStream inputStream = Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The part is named file and always carries the filename logsFile.json, regardless of the
		// random temporary file name.
		builder.addBinaryBody("file", inputStream, ContentType.create("application/json"), fileName);
		return builder.build();

	}
}
