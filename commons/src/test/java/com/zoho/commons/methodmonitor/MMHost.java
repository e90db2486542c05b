/*
 * Starts an embedded Tomcat that hosts the method-monitor library and the demo webapp, and gives
 * tests helpers to drive it and read its output. The constructor writes the config tree under a
 * temp directory, then sets JVM-wide system properties that point the library at it. It mounts the
 * code sources of three classes as WEB-INF/classes, registers filters and servlets, starts Tomcat
 * on a free port and runs HostBoot inside the webapp's class loader. Tests then send HTTP
 * requests, run webapp classes through call, and poll for queue consumers or output files in
 * mmDir. close does not reset the system properties, so the next start overwrites them.
 */
package com.zoho.commons.methodmonitor;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.json.JSONObject;

/**
 * The host for the method-monitor tests: an embedded Tomcat 9 whose ROOT webapp holds the library,
 * the stand-ins and the demo application in WEB-INF/classes (so its ParallelWebappClassLoader is the
 * one the agent accepts), the host instrumentation's filter and then SecurityFilter on /*, MethodMonitorServlet on /_mm/internal/*, and the
 * host framework's part (webapp.HostBoot: handlers, then ZCLStartup.create and start) run inside it.
 * The layout is the host's: ${user.dir}/../tomcat/webapps/ROOT/WEB-INF/conf/ZCL/methodmonitor.properties.
 */
public final class MMHost implements AutoCloseable {

    /**
     * The temp root holding the home, tomcat, mm, bin and work subtrees.
     */
    public final Path base;
    /**
     * The directory the webapp writes monitor output to, passed on as the mmtest.dir property;
     * awaitFiles and sibling read from it.
     */
    public final Path mmDir;
    /**
     * The webapp context's class loader, available only after tomcat.start; call and awaitConsumer
     * load classes through it so they share the webapp's static state.
     */
    public final ClassLoader webapp;
    public final int port;
    private final Tomcat tomcat;
    private final HttpClient http = HttpClient.newHttpClient();

    /** The keys methodmonitor.properties must have; tests add their own lines. */
    public static final String MM_PROPERTIES = "instrument.include.package.list=com/zoho/commons/methodmonitor/webapp/\n"
            + "instrument.include.class.list=\n"
            + "instrument.exclude.package.list=\n"
            + "instrument.exclude.class.list=com/zoho/commons/methodmonitor/webapp/HostBoot,com/zoho/commons/methodmonitor/webapp/InstrumentFilter\n"
            + "instrument.cache.class.list=com/zoho/commons/methodmonitor/webapp/DemoCache\n"
            + "uri.exclude.pattern=/_mm/.*,/health\n";

    /**
     * The order matters: config files first, then system properties, then Tomcat, then HostBoot,
     * because startup reads the files through those properties.
     */
    private MMHost(Map<String, String> systemProperties, String mmProperties, String zclConfig) throws Exception {
        base = Files.createTempDirectory("mmhost");
        Path conf = Files.createDirectories(base.resolve("home/conf/ZCL"));
        // the host copies the library's shipped conf/ZCL/zcl-queue.properties; its topic needs the queue keys
        Files.writeString(conf.resolve("zcl-config.properties"), "queue.startConsumerRetryCount=0\nqueue.startConsumersDelay=0\n" + zclConfig);
        Files.writeString(conf.getParent().resolve("module.xml"), "<modules><Module MODULENAME=\"ZCL\"/></modules>\n");
        // The resource must be on the classpath. The target directory is fresh, so Files.copy does
        // not find an existing file.
        try (InputStream queue = MMHost.class.getResourceAsStream("/conf/ZCL/zcl-queue.properties")) {
            Files.copy(queue, conf.resolve("zcl-queue.properties"));
        }
        Path root = base.resolve("tomcat/webapps/ROOT");
        // methodmonitor.properties goes under ROOT/WEB-INF/conf/ZCL, where the host layout expects
        // it relative to user.dir.
        Files.writeString(Files.createDirectories(root.resolve("WEB-INF/conf/ZCL")).resolve("methodmonitor.properties"), mmProperties);
        mmDir = Files.createDirectories(base.resolve("mm"));

        // With user.dir set to base/bin, ${user.dir}/../tomcat/webapps/ROOT resolves to the root
        // created above.
        System.setProperty("user.dir", Files.createDirectories(base.resolve("bin")).toString());
        System.setProperty("app.home", base.resolve("home").toString());
        System.setProperty("mmtest.dir", mmDir.toString());
        System.setProperty("zcl.instrument", "true");
        // The caller's properties are set last, so they override any of the four fixed keys above
        // that they repeat.
        systemProperties.forEach(System::setProperty);

        tomcat = new Tomcat();
        tomcat.setBaseDir(base.resolve("work").toString());
        // Port 0 lets the OS pick a free port; the real port is read from the connector after
        // start.
        tomcat.setPort(0);
        // getConnector creates the default HTTP connector when none exists; without this call
        // Tomcat would not listen on a port.
        tomcat.getConnector();
        Context ctx = tomcat.addContext("", root.toString());
        WebResourceRoot resources = new StandardRoot(ctx);
        // Each class's code source, a directory or a jar, is mounted at /WEB-INF/classes, so the
        // webapp loader loads the library, the security filter and the demo classes itself.
        for (Class<?> fromLocation : new Class<?>[] {MMHost.class, com.zoho.commons.service.ZCLStartup.class,
                com.adventnet.iam.security.SecurityFilter.class}) {
            // Converting the code-source URL through toURI gives a File path for both a classes
            // directory and a jar.
            File location = new File(fromLocation.getProtectionDomain().getCodeSource().getLocation().toURI());
            resources.addPreResources(location.isDirectory()
                    ? new DirResourceSet(resources, "/WEB-INF/classes", location.getPath(), "/")
                    : new JarResourceSet(resources, "/WEB-INF/classes", location.getPath(), "/"));
        }
        ctx.setResources(resources);

        addFilter(ctx, "instrument", "com.zoho.commons.methodmonitor.webapp.InstrumentFilter");
        addFilter(ctx, "security", "com.adventnet.iam.security.SecurityFilter");
        Tomcat.addServlet(ctx, "mm", "com.zoho.commons.methodmonitor.req.handler.MethodMonitorServlet");
        ctx.addServletMappingDecoded("/_mm/internal/*", "mm");
        Tomcat.addServlet(ctx, "demo", "com.zoho.commons.methodmonitor.webapp.DemoServlet");
        ctx.addServletMappingDecoded("/app/*", "demo");

        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
        // The loader exists only once the context has started, which is why this comes after
        // tomcat.start.
        webapp = ctx.getLoader().getClassLoader();
        // HostBoot runs last, inside the webapp loader, after the servlets and filters are live.
        call("com.zoho.commons.methodmonitor.webapp.HostBoot");
    }

    private static void addFilter(Context ctx, String name, String filterClass) {
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName(name);
        filterDef.setFilterClass(filterClass);
        ctx.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName(name);
        filterMap.addURLPattern("/*");
        ctx.addFilterMap(filterMap);
    }

    public static MMHost start(Map<String, String> systemProperties, String mmProperties, String zclConfig) throws Exception {
        return new MMHost(systemProperties, mmProperties, zclConfig);
    }

    /** Runs a webapp class (a Callable) inside the webapp, as the host framework would. */
    public Object call(String callableClass) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(webapp);
        try {
            return ((Callable<?>) webapp.loadClass(callableClass).getConstructor().newInstance()).call();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** Waits until the queue has started the in-memory consumer of the topic (after startupNotification). */
    public void awaitConsumer(String topic) throws Exception {
        // TaskExecutor is loaded through the webapp loader so the lookup sees the same executors
        // the webapp registered. getExecutor throws, and the reflective call wraps that in
        // InvocationTargetException, until the topic's consumer exists.
        java.lang.reflect.Method getExecutor = webapp.loadClass("com.adventnet.taskengine.inmemory.TaskExecutor").getMethod("getExecutor", String.class);
        for (int i = 0; ; i++) {
            try {
                getExecutor.invoke(null, topic);
                return;
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Attempts run for i from 0 to 100, with a 50 ms sleep after each failed one, so
                // it gives up after 101 tries, about 5 seconds. Other reflection errors propagate
                // at once.
                if (i == 100) {
                    throw new AssertionError("consumer of " + topic + " not started", e.getCause());
                }
                Thread.sleep(50);
            }
        }
    }

    public HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public HttpRequest.Builder request(String pathAndQuery) {
        // pathAndQuery is appended right after the port, so it must start with "/", as in
        // "/app/work".
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery));
    }

    public HttpResponse<byte[]> get(String pathAndQuery, String cookie) throws Exception {
        HttpRequest.Builder builder = request(pathAndQuery);
        // A null cookie sends the request with no Cookie header.
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        return send(builder);
    }

    public static String text(HttpResponse<byte[]> response) {
        // The body is decoded as UTF-8 whatever the response's charset.
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /** Waits for the output file with this prefix (the writers run on their own pool) and reads it. */
    public JSONObject awaitFile(String prefix) throws Exception {
        // When more than one file has the prefix, the one returned depends on the directory
        // listing order, which is not fixed.
        return awaitFiles(prefix, 1).get(0);
    }

    /** Waits for this many complete output files with the prefix and reads them. */
    public List<JSONObject> awaitFiles(String prefix, int count) throws Exception {
        // It gives up after 15 seconds, polling every 100 ms. found is rebuilt on each pass, so a
        // file counts only if it is complete on that pass.
        long deadline = System.currentTimeMillis() + 15000;
        List<JSONObject> found = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            found.clear();
            try (Stream<Path> files = Files.list(mmDir)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.getFileName().toString().startsWith(prefix))::iterator) {
                    String content = Files.readString(file);
                    // A file whose content does not yet end with "}" is taken as still being
                    // written and is skipped until a later pass.
                    if (content.endsWith("}")) {
                        found.add(new JSONObject(content));
                    }
                }
            }
            // The check is at least count, so if more matching files exist, all of them are
            // returned.
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(found.size() + " of " + count + " " + prefix + " files in " + mmDir);
    }

    /** The sibling file a meta names under the key, e.g. methodFileName. */
    public JSONObject sibling(JSONObject meta, String key) throws Exception {
        // The meta's value plus ".json" names the file in mmDir; for example, methodFileName "X"
        // reads mmDir/X.json.
        return new JSONObject(Files.readString(mmDir.resolve(meta.getString(key) + ".json")));
    }

    @Override
    public void close() throws Exception {
        // stop shuts the connector and webapp down before destroy releases Tomcat's components.
        tomcat.stop();
        tomcat.destroy();
    }
}
