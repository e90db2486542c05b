/*
 * Sends a completed request's precomputed insights as a JSON POST to a callback service, guided by
 * a context string of the form pePodId:servicelink:requestId. onRequestComplete splits and checks
 * that context and builds the payload, including a flag from hasBlockingInsights. It then reads
 * the host from Configuration, normalizes it and appends the encoded service link to form the
 * callback URL, and hands off to postInsights. Exceptions are logged and not rethrown. A bad
 * context, a bad service link or a missing host ends the call before any connection is opened.
 */
package com.zoho.commons.methodmonitor.client.consumer.handler;

import com.zoho.commons.methodmonitor.client.consumer.MMConsumerHandler;
import com.zoho.commons.methodmonitor.client.consumer.MMOutputData;
import com.zoho.conf.Configuration;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * PrismConsumerHandler delivers method monitor insights to the Prism callback API.
 * Used for the "prism" consumer type.
 *
 * The consumer context contains "pePodId:servicelink:requestId" which
 * is parsed to derive the callback URL:
 * https://{prism.internal.domain}/api/v1/services/{servicelink}/testruns/v2/insights/receive
 *
 * Method tree and query tree are NOT required by this handler.
 * Only the pre-computed insights are sent.
 *
 * @see MMConsumerHandler
 */
public class PrismConsumerHandler implements MMConsumerHandler {

    private static final Logger LOGGER = Logger.getLogger(PrismConsumerHandler.class.getName());
    /**
     * These bound how long the calling thread waits on the callback: 5 s to connect and 10 s to
     * read, since the POST runs inline in onRequestComplete.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final String PRISM_CE_KEY = "prism.internal.domain";
    /**
     * hasBlockingInsights returns true when any of these keys maps to an array with at least one
     * entry.
     */
    private static final Set<String> BLOCKING_INSIGHT_KEYS = Set.of(
        "duplicateQueries",
        "cacheableQueries",
        "emptyTransactions",
        "selectOnlyTransactions"
    );

    @Override
    public void onRequestComplete(MMOutputData data, String consumerContext) {
        try {
            // Parse consumerContext: "pePodId:servicelink:requestId"
            String[] parts = consumerContext.split(":");
            // The split is on every colon, so "191:svc:abc" gives three parts. Fields past the
            // third are ignored. A null context throws on split and lands in the outer catch.
            if (parts.length < 3) {
                LOGGER.log(Level.SEVERE, "Invalid _mm_context format for Prism consumer: {0}", consumerContext);
                return;
            }

            // A non-numeric pod id throws NumberFormatException, which the outer catch logs, so
            // nothing is sent.
            long pePodId = Long.parseLong(parts[0]);
            String serviceLinkName = parts[1];
            String requestId = parts[2];
            // URLEncoder leaves dots unencoded, so a segment of only "." or ".." would reach the
            // URL as a relative path step rather than a name.
            if (serviceLinkName.isEmpty() || ".".equals(serviceLinkName) || "..".equals(serviceLinkName)) {
                LOGGER.log(Level.SEVERE, "Invalid service link name in _mm_context for Prism consumer: {0}", consumerContext);
                return;
            }

            // Build the Prism payload
            JSONObject payload = new JSONObject();
            payload.put("requestId", requestId);
            payload.put("pePodId", pePodId);
            // insightData is left out when absent, but hasBlockingInsights is always written, as
            // false for null insights.
            if (data.getInsights() != null) {
                payload.put("insightData", data.getInsights());
            }
            payload.put("hasBlockingInsights", hasBlockingInsights(data.getInsights()));

            // Read Prism host URL from Configuration
            String prismHost = Configuration.getString(PRISM_CE_KEY);
            // There is no default host, so without this setting nothing is delivered.
            if (prismHost == null || prismHost.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Prism host URL not configured in MethodMonitorConfigProvider. Cannot deliver insights for request: {0}", requestId);
                return;
            }

            // Ensure prismHost has scheme and no trailing slash
            if (prismHost.endsWith("/")) {
                prismHost = prismHost.substring(0, prismHost.length() - 1);
            }
            if (!prismHost.startsWith("http://") && !prismHost.startsWith("https://")) {
                prismHost = "https://" + prismHost;
            }

            // For example, a service link "my svc" yields
            // "/api/v1/services/my%20svc/testruns/v2/insights/receive" after the host.
            String callbackUrl = prismHost + "/api/v1/services/" + encodePathSegment(serviceLinkName) + "/testruns/v2/insights/receive";

            // POST to Prism
            postInsights(callbackUrl, payload, requestId);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PrismConsumerHandler failed for context: " + consumerContext, e);
        }
    }

    private static String encodePathSegment(String segment) {
        // URLEncoder applies form encoding, turning spaces into "+", which a path reads literally.
        // A literal "+" in the input is already encoded as %2B, so this replace only rewrites
        // former spaces.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void postInsights(String callbackUrl, JSONObject payload, String requestId) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(callbackUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // setDoOutput must be set before getOutputStream is called, so that the request can
            // carry a body.
            connection.setDoOutput(true);

            // The writer is closed before getResponseCode, so the full body is sent before the
            // response is read.
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
                payload.write(writer);
            }

            int responseCode = connection.getResponseCode();
            // Non-2xx codes are only logged at INFO, with no retry. Connection and I/O failures go
            // to the catch below at SEVERE.
            if (responseCode < 200 || responseCode >= 300) {
                LOGGER.log(Level.INFO, "Prism insights callback returned HTTP {0} for requestId: {1}", new Object[]{responseCode, requestId});
            } else {
                LOGGER.log(Level.INFO, "Successfully posted insights to Prism for requestId: {0}", requestId);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to POST insights to Prism at " + callbackUrl + " for requestId: " + requestId, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Checks whether any blocking insight category has data.
     *
     * @param insights The insights JSON object
     * @return true if any blocking category has at least one entry
     */
    private boolean hasBlockingInsights(JSONObject insights) {
        if (insights == null) {
            return false;
        }
        for (String key : BLOCKING_INSIGHT_KEYS) {
            // A value under one of these keys that is not a JSON array makes getJSONArray throw.
            // From onRequestComplete that ends in its catch, so no POST is made.
            if (insights.has(key) && insights.getJSONArray(key).length() > 0) {
                return true;
            }
        }
        return false;
    }
}
