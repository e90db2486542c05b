/*
 * Runs the /app/orders request with only query tracking and waits for its meta. It checks the
 * meta's query and transaction counts, then flattens the query file's commands into the SQL
 * strings in run order. Transaction commands hold their queries under QueryDetails; other commands
 * carry queryString directly. The insights file must report one select-only transaction and one
 * group of duplicate queries.
 */
package com.zoho.commons.methodmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * SQL run on PostgreSQL through the connection pool's transaction manager and statement
 * wrappers is captured with its transactions, through the library's shipped methodMonitor in-memory topic
 * and QueryConsumer, into the query and insights files (query tracking alone).
 */
public class QueryInsightsTest {

    @Test
    public void queriesAndTransactionsReachQueryAndInsightsFiles() throws Exception {
        try (MMHost host = MMHost.start(Map.of("com.methodmonitor.track.query", "true"), MMHost.MM_PROPERTIES, "")) {
            // Captured queries pass through the methodMonitor topic, so its consumer must be
            // running before the request.
            host.awaitConsumer("methodMonitor");
            assertEquals(200, host.get("/app/orders", "_mm_enable=true").statusCode());

            JSONObject meta = host.awaitFile("MM_META_orders_");
            assertEquals(6, meta.getInt("queryCount"));
            assertEquals(2, meta.getInt("txnCount"));
            assertFalse(meta.toString(), meta.has("methodFileName")); // no method tree was built
            JSONArray commands = host.sibling(meta, "queryFileName").getJSONArray("command");
            List<String> texts = new ArrayList<>();
            // Flattening keeps command order and the order inside each transaction, so the list
            // below is the order the SQL ran in.
            for (Object command : commands) {
                JSONObject c = (JSONObject) command;
                if ("Transaction".equals(c.getString("type"))) {
                    // Every Transaction command must carry a positive transaction number.
                    assertTrue(c.getLong("txnNumber") > 0);
                    c.getJSONArray("QueryDetails").forEach(q -> texts.add(((JSONObject) q).getString("queryString")));
                } else {
                    texts.add(c.getString("queryString"));
                }
            }
            // The two identical count queries are the single duplicate group expected in the
            // insights file.
            assertEquals(List.of("CREATE TABLE IF NOT EXISTS mm_orders (id INT, item VARCHAR(40))",
                    "INSERT INTO mm_orders (id, item) VALUES (?, ?)",
                    "SELECT item FROM mm_orders WHERE item = 'café crème'",
                    "SELECT count(*) FROM mm_orders WHERE id = 7",
                    "SELECT count(*) FROM mm_orders WHERE id = 7",
                    "DELETE FROM mm_orders WHERE id = 7"), texts);

            JSONObject insights = host.sibling(meta, "insightsFileName");
            assertTrue(insights.toString(), insights.getJSONArray("selectOnlyTransactions").length() == 1);
            assertTrue(insights.toString(), insights.getJSONArray("duplicateQueries").length() == 1);
        }
    }
}
