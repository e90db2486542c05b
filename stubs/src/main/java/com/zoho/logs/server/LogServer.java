/*
 * Stand-in for the log query server (the logs service the log-store client calls): a small local
 * HTTPS server (JDK HttpsServer, a certificate made for the run with keytool and trusted through the
 * javax.net.ssl.trustStore settings) keeping projects, log types with fields, associations and
 * records in memory. It accepts the chunked multipart file upload, takes records sent through the
 * in-process queue broker, and answers searches by time window, order, range and a small query.
 * Every request carries its parameters in the query string plus "iscsignature"; every answer is a
 * JSON object with an integer "ErrorCode" (and a "Message" on failure).
 */
package com.zoho.logs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.queue.agent.LocalBroker;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class LogServer implements AutoCloseable {

    /** Paths this server answers; the client reads them from the log.query.* settings. */
    public static final String COMMON_LOGTYPE_ACTION = "/logtype/action";
    public static final String GET_ALL_COMMON_LOGTYPES = "/logtype/list";
    public static final String CONFIGURE_SERVICE_LOGTYPE = "/service/logtype/configure";
    public static final String DELETE_SERVICE_LOGTYPE = "/service/logtype/delete";
    public static final String PROJECT_ACTION = "/project/action";
    public static final String UPLOAD_FILE = "/upload";

    /** Record field holding the record time in epoch millis; set to the ingestion time when absent. */
    public static final String TIMESTAMP = "_zl_timestamp";

    private static final String STORE_PASSWORD = "changeit";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final List<String> FIELD_TYPES = Arrays.asList("Long", "String", "Double", "JSONObject", "JSONArray",
            "Long[]", "String[]", "Double[]", "Boolean", "IP", "IP[]");

    /** A stored log type: category, fields by name, active flag (false once moved to trash). */
    public static final class LogTypeEntry {
        public final String name;
        public String category;
        public final Map<String, JSONObject> fields = new LinkedHashMap<>();
        public boolean active = true;

        LogTypeEntry(String name) {
            this.name = name;
        }
    }

    /** One association of a log type to a project. */
    public static final class Association {
        public String description;
        public int storageDays;
        public int searchableDays;
        public JSONArray fields;
    }

    /** One stored record; {@code source} is "upload" or the kafka topic it came from. */
    public static final class StoredRecord {
        public final String appId;
        public final String logType;
        public final long time;
        public final JSONObject json;
        public final String source;
        final long seq;

        StoredRecord(String appId, String logType, long time, JSONObject json, String source, long seq) {
            this.appId = appId;
            this.logType = logType;
            this.time = time;
            this.json = json;
            this.source = source;
            this.seq = seq;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<Thread> feeds = new ArrayList<>();
    private volatile boolean closed;

    private final Map<String, String> projects = new LinkedHashMap<>();          // appid -> name
    private final Map<String, LogTypeEntry> logTypes = new LinkedHashMap<>();    // name -> type
    private final Map<String, Association> associations = new HashMap<>();       // appid \0 logtype -> days
    private final List<StoredRecord> records = new ArrayList<>();
    private final List<String> rejected = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 1000000 * 1000);
    private final AtomicLong seq = new AtomicLong();

    private LogServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /**
     * Makes a certificate for localhost in a fresh folder, points the JVM trust store settings at it,
     * and starts the server on a free loopback port.
     */
    public static LogServer start() throws Exception {
        Path dir = Files.createTempDirectory("lq-server");
        Path keyStore = dir.resolve("server.p12");
        Path cert = dir.resolve("server.crt");
        Path trustStore = dir.resolve("trust.p12");
        keytool("-genkeypair", "-alias", "lq", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "lq", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD,
                "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "lq", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trustStore.toString(), "-storepass", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lq-server");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        LogServer logServer = new LogServer(https, executor);
        https.createContext("/", logServer::handle);
        https.start();
        return logServer;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The log.query.* settings that point the client at this server. */
    public Properties settings() {
        Properties p = new Properties();
        p.setProperty("log.query.domain", "localhost:" + getPort());
        p.setProperty("log.query.commonLogTypeAction", COMMON_LOGTYPE_ACTION);
        p.setProperty("log.query.getAllCommonLogTypes", GET_ALL_COMMON_LOGTYPES);
        p.setProperty("log.query.configureServiceLogType", CONFIGURE_SERVICE_LOGTYPE);
        p.setProperty("log.query.deleteServiceLogType", DELETE_SERVICE_LOGTYPE);
        p.setProperty("log.query.projectAction", PROJECT_ACTION);
        p.setProperty("log.query.uploadFile", UPLOAD_FILE);
        return p;
    }

    // ---- state seen by tests ----

    public synchronized Map<String, String> getProjects() {
        return new LinkedHashMap<>(projects);
    }

    public synchronized LogTypeEntry getLogType(String name) {
        return logTypes.get(name);
    }

    public synchronized Association getAssociation(String appId, String logType) {
        return associations.get(appId + "\u0000" + logType);
    }

    public synchronized List<StoredRecord> getRecords(String appId) {
        List<StoredRecord> list = new ArrayList<>();
        for (StoredRecord r : records) {
            if (r.appId.equals(appId)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Queue messages refused (unknown association or bad key), as "topic: reason". */
    public synchronized List<String> getRejected() {
        return new ArrayList<>(rejected);
    }

    // ---- queue feed ----

    /** Starts a consumer of the broker's kafka topic that stores each message like an uploaded record. */
    public void consumeQueue(String kafkaTopic) {
        Thread t = new Thread(() -> {
            LocalBroker broker = LocalBroker.getInstance();
            Map<Integer, Long> offsets = new HashMap<>();
            while (!closed) {
                boolean got = false;
                for (int p = 0; p < broker.partitionCount(kafkaTopic); p++) {
                    long from = offsets.getOrDefault(p, 0L);
                    List<ConsumerRecord<Object, Object>> batch = broker.fetch(kafkaTopic, p, from, 100);
                    for (ConsumerRecord<Object, Object> rec : batch) {
                        take(kafkaTopic, text(rec.key()), text(rec.value()));
                    }
                    offsets.put(p, from + batch.size());
                    got |= !batch.isEmpty();
                }
                if (!got) {
                    try {
                        broker.await(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "lq-server-feed-" + kafkaTopic);
        t.setDaemon(true);
        t.start();
        feeds.add(t);
    }

    private static String text(Object o) {
        // The queue's String serializer writes with the platform charset.
        return o instanceof byte[] ? new String((byte[]) o) : o == null ? null : o.toString();
    }

    private synchronized void take(String topic, String key, String value) {
        try {
            JSONObject k = new JSONObject(key);
            String appId = k.get("_zl_orgid").toString();
            String logType = k.getString("_zl_logtype");
            if (getAssociation(appId, logType) == null) {
                rejected.add(topic + ": no association of " + logType + " to " + appId);
                return;
            }
            store(appId, logType, new JSONObject(value), topic);
        } catch (RuntimeException e) {
            rejected.add(topic + ": " + e.getMessage());
        }
    }

    private void store(String appId, String logType, JSONObject json, String source) {
        long time = json.has(TIMESTAMP) ? json.getLong(TIMESTAMP) : System.currentTimeMillis();
        json.put(TIMESTAMP, time);
        records.add(new StoredRecord(appId, logType, time, json, source, seq.incrementAndGet()));
    }

    @Override
    public void close() {
        closed = true;
        feeds.forEach(Thread::interrupt);
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (isBlank(params.get("iscsignature"))) {
                answer = error(401, "Missing iscsignature");
            } else {
                answer = route(ex.getRequestMethod(), path, params, body, ex.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (RuntimeException e) {
            answer = error(500, "Bad request: " + e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject route(String method, String path, Map<String, String> p, byte[] body, String contentType) {
        switch (path) {
            case GET_ALL_COMMON_LOGTYPES:
                return listLogTypes();
            case COMMON_LOGTYPE_ACTION:
                return logTypeAction(p);
            case PROJECT_ACTION:
                return projectAction(p);
            case CONFIGURE_SERVICE_LOGTYPE:
                return configure(p);
            case DELETE_SERVICE_LOGTYPE:
                return removeAssociation(p);
            case UPLOAD_FILE:
                return upload(p, body, contentType);
            case "/searchApi":
            case "/search":
            case "/searchraw":
                return search(p);
            default:
                return error(404, "No such API: " + method + " " + path);
        }
    }

    private JSONObject listLogTypes() {
        JSONArray result = new JSONArray();
        for (LogTypeEntry lt : logTypes.values()) {
            JSONObject o = new JSONObject();
            o.put("LOGTYPE_NAME", lt.name);
            o.put("IS_ACTIVE", lt.active);
            o.put("LOGTYPE_TYPE_READABLE", lt.category);
            o.put("FIELDS", new JSONArray(lt.fields.values()));
            result.put(o);
        }
        return ok(0).put("result", result);
    }

    private JSONObject logTypeAction(Map<String, String> p) {
        String name = p.get("logtype");
        if (isBlank(name)) {
            return error(1001, "logtype is required");
        }
        String action = String.valueOf(p.get("action"));
        if (action.equals("ADD_OR_UPDATE")) {
            String category = p.get("logtypeCategory");
            if (!"COMMON".equals(category) && !"HYBRID".equals(category)) {
                return error(1002, "Invalid logtypeCategory " + category);
            }
            List<JSONObject> fields = new ArrayList<>();
            if (p.get("fields") != null) {
                for (Object f : new JSONArray(p.get("fields"))) {
                    JSONObject field = (JSONObject) f;
                    if (isBlank(field.optString("name", null)) || !FIELD_TYPES.contains(field.optString("type"))) {
                        return error(1003, "Invalid field " + field);
                    }
                    fields.add(field);
                }
            }
            LogTypeEntry lt = logTypes.computeIfAbsent(name, LogTypeEntry::new);
            lt.category = category;
            lt.active = true;
            fields.forEach(f -> lt.fields.put(f.getString("name"), f));
            return ok(0);
        }
        if (action.equals("MOVE_TO_TRASH")) {
            LogTypeEntry lt = logTypes.get(name);
            if (lt == null || !lt.active) {
                return error(1004, "No such logtype " + name);
            }
            lt.active = false;
            return ok(0);
        }
        return error(1005, "Invalid action " + action);
    }

    private JSONObject projectAction(Map<String, String> p) {
        String action = String.valueOf(p.get("action"));
        String name = p.get("projectName");
        switch (action) {
            case "CREATE_SKIP_IAM":
                if (isBlank(name)) {
                    return error(1101, "projectName is required");
                }
                if (projects.containsValue(name)) {
                    return error(1102, "Project already exists: " + name);
                }
                String appId = String.valueOf(ids.incrementAndGet());
                projects.put(appId, name);
                return ok(0).put("projectID", appId);
            case "DELETE": {
                String id = p.get("appid");
                if (id == null || !projects.containsKey(id)) {
                    return error(1103, "No such project " + id);
                }
                projects.remove(id);
                associations.keySet().removeIf(k -> k.startsWith(id + "\u0000"));
                records.removeIf(r -> r.appId.equals(id));
                return ok(0);
            }
            case "RENAME": {
                String id = p.get("appid");
                if (id == null || !projects.containsKey(id) || isBlank(p.get("project"))) {
                    return error(1103, "No such project " + id);
                }
                projects.put(id, p.get("project"));
                return ok(0);
            }
            default:
                return error(1104, "Unsupported action " + action);
        }
    }

    private JSONObject configure(Map<String, String> p) {
        String appId = p.get("appid");
        String logType = p.get("logtype");
        if (appId == null || !projects.containsKey(appId)) {
            return error(1201, "No such project " + appId);
        }
        LogTypeEntry lt = logType == null ? null : logTypes.get(logType);
        if (lt == null || !lt.active) {
            return error(1202, "No such logtype " + logType);
        }
        int storage = intParam(p, "storage_days");
        int searchable = intParam(p, "searchable_days");
        if (storage <= 0 || searchable <= 0) {
            return error(1203, "storage_days and searchable_days must be positive");
        }
        Association a = new Association();
        a.description = p.get("description");
        a.storageDays = storage;
        a.searchableDays = searchable;
        a.fields = p.get("fields") != null ? new JSONArray(p.get("fields")) : null;
        associations.put(appId + "\u0000" + logType, a);
        return ok(0);
    }

    private JSONObject removeAssociation(Map<String, String> p) {
        if (!"DELETE".equals(p.get("action"))) {
            return error(1204, "Invalid action " + p.get("action"));
        }
        if (associations.remove(p.get("appid") + "\u0000" + p.get("logtype")) == null) {
            return error(1205, "No association of " + p.get("logtype") + " to " + p.get("appid"));
        }
        return ok(0);
    }

    private JSONObject upload(Map<String, String> p, byte[] body, String contentType) {
        String appId = p.get("appid");
        String logType = p.get("logtype");
        if (getAssociation(appId, logType) == null) {
            return error(1301, "No association of " + logType + " to project " + appId);
        }
        byte[] file = filePart(body, contentType);
        if (file == null) {
            return error(1302, "No file part in the upload");
        }
        List<JSONObject> lines = new ArrayList<>();
        for (String line : new String(file, StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.isBlank()) {
                lines.add(new JSONObject(line));
            }
        }
        lines.forEach(json -> store(appId, logType, json, "upload"));
        return ok(200);
    }

    /** The content of the multipart part named "file", or null. */
    private static byte[] filePart(byte[] body, String contentType) {
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            pos = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private JSONObject search(Map<String, String> p) {
        String appId = p.get("appid");
        if (appId == null || !projects.containsKey(appId)) {
            return error(1701, "Index not available for " + appId);
        }
        ZoneId zone = ZoneId.systemDefault();
        long from = LocalDateTime.parse(p.get("fromDateTime"), DATE_TIME).atZone(zone).toInstant().toEpochMilli();
        long to = LocalDateTime.parse(p.get("toDateTime"), DATE_TIME).atZone(zone).toInstant().toEpochMilli() + 59_999;
        LogQuery query;
        try {
            query = LogQuery.parse(p.get("query"));
        } catch (IllegalArgumentException e) {
            return error(1702, "Invalid query: " + e.getMessage());
        }
        String[] range = String.valueOf(p.get("range")).split("-");
        int first = Integer.parseInt(range[0]);
        int last = Integer.parseInt(range[1]);
        if (first < 1 || last < first) {
            return error(1703, "Invalid range " + p.get("range"));
        }
        List<StoredRecord> hits = new ArrayList<>();
        for (StoredRecord r : records) {
            if (r.appId.equals(appId) && r.time >= from && r.time <= to && query.matches(r.logType, r.json)) {
                hits.add(r);
            }
        }
        Comparator<StoredRecord> order = Comparator.comparingLong((StoredRecord r) -> r.time).thenComparingLong(r -> r.seq);
        hits.sort("desc".equals(p.get("order")) ? order.reversed() : order);
        JSONArray docs = new JSONArray();
        for (int i = first - 1; i < Math.min(last, hits.size()); i++) {
            docs.put(new JSONObject(hits.get(i).json.toString()));
        }
        return ok(0).put("numFound", hits.size()).put("docs", docs);
    }

    // ---- helpers ----

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static JSONObject ok(int code) {
        return new JSONObject().put("ErrorCode", code);
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("ErrorCode", code).put("Message", message);
    }
}
