/*
 * Runs one GET or POST described by an HttpCaller and returns the response body parsed as a
 * JSONObject. Each call copies the caller's URL and parameters into a URIBuilder and opens a fresh
 * default HTTP client. It then attaches headers for a GET or the body entity for a POST, executes
 * the request, and parses and logs the reply. Try-with-resources closes the client and the
 * response after each call. I/O failures and malformed URLs both become LQHttpException.
 */
package com.zoho.commons.logquery.internal.sender;

import com.zoho.commons.logquery.exception.LQException;
import com.zoho.commons.logquery.exception.LQHttpException;
import com.zoho.queue.shaded.org.apache.http.HttpEntity;
import com.zoho.queue.shaded.org.apache.http.client.methods.CloseableHttpResponse;
import com.zoho.queue.shaded.org.apache.http.client.methods.HttpGet;
import com.zoho.queue.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.queue.shaded.org.apache.http.client.methods.HttpUriRequest;
import com.zoho.queue.shaded.org.apache.http.client.utils.URIBuilder;
import com.zoho.queue.shaded.org.apache.http.impl.client.CloseableHttpClient;
import com.zoho.queue.shaded.org.apache.http.impl.client.HttpClients;
import com.zoho.queue.shaded.org.apache.http.message.BasicHeader;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LQHttpHandler
{

	private static final Logger LOGGER = java.util.logging.Logger.getLogger(LQHttpHandler.class.getName());

	public static JSONObject executeGet(HttpCaller callerObj) throws LQException
	{
		try
		{
			// getParams runs before any client is opened, so a signing failure (LQException)
			// propagates without a network call.
			URIBuilder builder = new URIBuilder(callerObj.getURL());
			setParams(builder, callerObj.getParams());

			try (CloseableHttpClient httpClient = HttpClients.createDefault())
			{
				HttpGet httpGet = new HttpGet(builder.build());

				setHeaders(httpGet, callerObj.getHeaders());

				try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet))
				{
					HttpEntity entity = httpResponse.getEntity();
					// The whole body must be one JSON object; a non-JSON reply raises org.json's
					// unchecked JSONException, which neither catch block here handles.
					JSONObject obj = new JSONObject(new JSONTokener(entity.getContent()));
					// Log only the method and base URL so query parameters such as the signature stay out of the log
					LOGGER.log(Level.INFO, "Zlogs Api complete, Request :: {0}, Response :: {1}", new Object[]
					{ httpGet.getMethod() + " " + callerObj.getURL(), obj });
					return obj;
				}

			}
			catch (IOException e)
			{
				// Failures while creating, executing or closing the client or response land here
				// and keep the original exception as the cause.
				throw new LQHttpException("Exception in HttpMethod" + e.getMessage(), e);
			}
		}
		catch (URISyntaxException e)
		{
			throw new LQHttpException("Invalid Syntax for URIBuilder" + e.getMessage(), e);
		}
	}

	public static JSONObject executePost(HttpCaller callerObj) throws LQException
	{
		try
		{
			URIBuilder builder = new URIBuilder(callerObj.getURL());
			setParams(builder, callerObj.getParams());

			try (CloseableHttpClient httpClient = HttpClients.createDefault())
			{
				HttpPost httpPost = new HttpPost(builder.build());

				// A POST applies only the entity and never calls getHeaders, so caller headers go
				// out only on GET; an IOException from getEntity is wrapped as LQHttpException
				// below.
				setEntity(httpPost, callerObj.getEntity());

				try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost))
				{
					HttpEntity entity = httpResponse.getEntity();
					JSONObject obj = new JSONObject(new JSONTokener(entity.getContent()));
					// Log only the method and base URL so query parameters such as the signature stay out of the log
					LOGGER.log(Level.INFO, "Zlogs Api complete, Request :: {0}, Response :: {1}", new Object[]
					{ httpPost.getMethod() + " " + callerObj.getURL(), obj });
					return obj;
				}
			}
			catch (IOException e)
			{
				throw new LQHttpException("Exception in HttpMethod", e);
			}
		}
		catch (URISyntaxException e)
		{
			throw new LQHttpException("Invalid Syntax for URIBuilder", e);
		}
	}

	/*
	 * Setting Params passed otherwise proceed with the actual url formed.
	 */
	private static void setParams(URIBuilder builder, Map<String, String> paramsMap)
	{
		// A null or empty map leaves the URL as given. setParameter replaces any query parameter
		// of the same name, so a name already in the base URL takes the map's value instead.
		if (paramsMap != null && !paramsMap.isEmpty())
		{
			paramsMap.forEach(builder::setParameter);
		}
	}

	/*
	 * Setting Headers passed, if any.
	 */
	private static void setHeaders(HttpUriRequest httpMethodobj, Map<String, String> headerMap)
	{
		if (headerMap != null && !headerMap.isEmpty())
		{
			// setHeader overwrites an earlier header with the same name instead of adding a second
			// one.
			headerMap.forEach((key, value) -> httpMethodobj.setHeader(new BasicHeader(key, value)));
		}
	}

	private static void setEntity(HttpPost httpPostObj, HttpEntity getEntity)
	{
		// With a null entity the POST is sent without a body.
		if (getEntity != null)
		{
			httpPostObj.setEntity(getEntity);
		}
	}

}
