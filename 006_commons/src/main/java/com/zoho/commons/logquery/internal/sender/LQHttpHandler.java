/*
 * Sends one request described by an HttpCaller and parses the reply as a JSON object. Both methods
 * copy the caller's URL and query parameters into a URIBuilder, open a fresh default client, send
 * the request, parse the body, log request and response at INFO, and return the parsed object. GET
 * also applies the caller's headers, while POST attaches the caller's entity instead. Client and
 * response are closed by try-with-resources after parsing, and I/O or URI errors are rethrown as
 * LQHttpException.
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

public class LQHttpHandler {

    private static final Logger LOGGER = Logger.getLogger(LQHttpHandler.class.getName());

    /**
     * getParams runs before the client opens, so its LQException passes straight to the caller. A
     * body that is not a JSON object makes the JSONObject constructor throw an unchecked
     * JSONException, which is not caught here.
     */
    public static JSONObject executeGet(HttpCaller callerObj) throws LQException {
        try {
            URIBuilder builder = new URIBuilder(callerObj.getURL());
            setParams(builder, callerObj.getParams());
            // A new client is made for each call; nothing is pooled or reused between requests.
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

                HttpGet httpGet = new HttpGet(builder.build());
                setHeaders(httpGet, callerObj.getHeaders());

                try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
                    HttpEntity entity = httpResponse.getEntity();

                    // The body is read inside the response's try block because its stream closes
                    // with the response.
                    JSONObject response = new JSONObject(new JSONTokener(entity.getContent()));
                    LOGGER.log(Level.INFO, "Zlogs Api complete, Request :: {0}, Response :: {1}", new Object[]{httpGet, response});

                    return response;

                }
            } catch (IOException e) {
                throw new LQHttpException("Exception in HttpMethod" + e.getMessage(), e);
            }
        } catch (URISyntaxException e) {
            throw new LQHttpException("Invalid Syntax for URIBuilder" + e.getMessage(), e);
        }
    }


    /**
     * Parameters still go in the query string, and the body comes only from getEntity. When
     * getEntity returns null, the POST has no body; an IOException it throws becomes
     * LQHttpException.
     */
    public static JSONObject executePost(HttpCaller callerObj) throws LQException {
        try {
            URIBuilder builder = new URIBuilder(callerObj.getURL());
            setParams(builder, callerObj.getParams());
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpPost httpPost = new HttpPost(builder.build());
                setEntity(httpPost, callerObj.getEntity());

                try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                    HttpEntity entity = httpResponse.getEntity();

                    JSONObject response = new JSONObject(new JSONTokener(entity.getContent()));
                    LOGGER.log(Level.INFO, "Zlogs Api complete, Request :: {0}, Response :: {1}", new Object[]{httpPost, response});

                    return response;
                }
            } catch (IOException e) {
                throw new LQHttpException("Exception in HttpMethod", e);
            }
        } catch (URISyntaxException e) {
            throw new LQHttpException("Invalid Syntax for URIBuilder", e);
        }
    }

    /**
     * setParameter replaces any parameter of the same name already in the URL, so a key in the map
     * overrides one in the caller's URL.
     */
    private static void setParams(URIBuilder builder, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }

        params.forEach(builder::setParameter);
    }

    private static void setHeaders(HttpUriRequest http, Map<String, String> headers) {

        if (headers == null || headers.isEmpty()) {
            return;
        }
        // setHeader replaces an earlier header of the same name.
        headers.forEach((key, value) -> http.setHeader(new BasicHeader(key, value)));
    }

    private static void setEntity(HttpPost httpPost, HttpEntity httpEntity) {
        if (httpEntity != null) {
            httpPost.setEntity(httpEntity);
        }
    }

}
