/*
 * main writes a home conf folder and a webapp folder to a temp directory and sets the system
 * properties the library reads. It then starts an embedded Tomcat and calls Boot through the
 * webapp's class loader. Boot must run after Tomcat starts, because only then does that loader
 * exist. One request to ShopServlet carries the enabling cookie. main then polls for the monitor's
 * metadata file, whose fileName leads to the call tree fetched from the monitor servlet.
 */
package com.zoho.commons.example;

import com.zoho.commons.methodmonitor.client.MethodMonitorConfigProvider;
import com.zoho.commons.service.ZCLStartup;
import com.zoho.commons.util.handler.HandlerService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
 * The host's part for the method monitor: an embedded Tomcat whose ROOT webapp holds the library
 * (so the agent accepts its class loader), SecurityFilter on /* and MethodMonitorServlet on
 * /_mm/internal/*; ZCLStartup.create installs the agent; then one request with the _mm_enable
 * cookie is monitored and its call tree read back through the servlet.
 */
public class MonitorExample {

    /** Application code; the agent instruments its package. */
    public static class Shop {
        /**
         * order(3) adds price(1..3), giving 10+20+30=60; each price call becomes a child in the
         * recorded tree.
         */
        public int order(int items) {
            int total = 0;
            for (int i = 1; i <= items; i++) {
                total += price(i);
            }
            return total;
        }

        /**
         * Package-private, but instrumented all the same, because the include list selects by
         * package.
         */
        int price(int item) {
            return item * 10;
        }
    }

    public static class ShopServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The response body is "total 60".
            resp.getWriter().write("total " + new Shop().order(3));
        }
    }

    /** The host framework starting the ZCL service inside the webapp. */
    public static class Boot implements Callable<Object> {
        @Override
        public Object call() throws Exception {
            // The provider is registered before create runs in the same call, so it is already in
            // place when create installs the agent.
            HandlerService.register(MethodMonitorConfigProvider.class, new MethodMonitorConfigProvider() {
                public String getDataCentre() {
                    return "local";
                }

                public String getMethodMonitorLocalDirPath() {
                    // Returns the folder main created and exported in example.mm.dir; main later
                    // polls it for MM_META_ files.
                    return System.getProperty("example.mm.dir");
                }

                public String getStaticFilePath(HttpServletRequest request, StaticFileType type, String file) {
                    return "/static/" + file;
                }

                public String getServiceDomainHttpsUrl() {
                    return "https://localhost";
                }
            });
            // Only create is called; start, stop and destroy never run in this example.
            new ZCLStartup().create(null);
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        Path base = Files.createTempDirectory("zcl-monitor-example");
        Path home = base.resolve("home");
        Files.createDirectories(home.resolve("conf/ZCL"));
        Files.writeString(home.resolve("conf/ZCL/zcl-config.properties"), "queue.startConsumerRetryCount=0\nqueue.startConsumersDelay=0\n");
        // Copies the library's own bundled queue config into the home, so the home has one without
        // writing it here.
        try (InputStream queue = ZCLStartup.class.getResourceAsStream("/conf/ZCL/zcl-queue.properties")) {
            Files.copy(queue, home.resolve("conf/ZCL/zcl-queue.properties"));
        }
        // Lists only the ZCL module, so per-module lookups resolve to conf/ZCL.
        Files.writeString(home.resolve("conf/module.xml"), "<modules><Module MODULENAME=\"ZCL\"/></modules>\n");
        // Points at a local PostgreSQL database named zcl, which must be running for create to
        // succeed.
        Files.writeString(home.resolve("conf/configuration.properties"),
                "db.url=jdbc:postgresql://localhost:5432/zcl\ndb.user=zcl\ndb.password=zcl\ndb.type=postgres\n");
        Path root = base.resolve("tomcat/webapps/ROOT");
        Files.createDirectories(root.resolve("WEB-INF/conf/ZCL"));
        // The include list names the example package in slash form; MonitorExample and Boot are
        // excluded so only Shop and the servlets get instrumented, and /_mm/ requests are not
        // recorded.
        Files.writeString(root.resolve("WEB-INF/conf/ZCL/methodmonitor.properties"),
                "instrument.include.package.list=com/zoho/commons/example/\n"
                + "instrument.include.class.list=\n"
                + "instrument.exclude.package.list=\n"
                + "instrument.exclude.class.list=com/zoho/commons/example/MonitorExample,com/zoho/commons/example/MonitorExample$Boot\n"
                + "instrument.cache.class.list=\n"
                + "uri.exclude.pattern=/_mm/.*\n");
        Path mmDir = Files.createDirectories(base.resolve("mm"));
        System.setProperty("user.dir", Files.createDirectories(base.resolve("bin")).toString());
        System.setProperty("app.home", home.toString());
        System.setProperty("example.mm.dir", mmDir.toString());
        System.setProperty("zcl.instrument", "true");
        System.setProperty("com.methodmonitor.track.method", "true");

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.resolve("work").toString());
        // Port 0 lets the OS choose a free port, read back later from the connector.
        tomcat.setPort(0);
        // Calling getConnector before start creates the default HTTP connector; without it the
        // server would have no connector to listen on.
        tomcat.getConnector();
        Context ctx = tomcat.addContext("", root.toString());
        // Classes missing from WEB-INF/classes fall back to the loader that loaded MonitorExample.
        ctx.setParentClassLoader(MonitorExample.class.getClassLoader());
        WebResourceRoot resources = new StandardRoot(ctx);
        // The example, the library and the security filter are each mounted at WEB-INF/classes, as
        // a folder or a jar according to their code source. Those classes therefore load in the
        // webapp loader, which the agent accepts.
        for (Class<?> fromLocation : new Class<?>[] {MonitorExample.class, ZCLStartup.class, com.adventnet.iam.security.SecurityFilter.class}) {
            File location = new File(fromLocation.getProtectionDomain().getCodeSource().getLocation().toURI());
            resources.addPreResources(location.isDirectory()
                    ? new DirResourceSet(resources, "/WEB-INF/classes", location.getPath(), "/")
                    : new JarResourceSet(resources, "/WEB-INF/classes", location.getPath(), "/"));
        }
        ctx.setResources(resources);
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("security");
        filterDef.setFilterClass("com.adventnet.iam.security.SecurityFilter");
        ctx.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("security");
        // The filter covers every path, including /shop and the monitor servlet.
        filterMap.addURLPattern("/*");
        ctx.addFilterMap(filterMap);
        Tomcat.addServlet(ctx, "mm", "com.zoho.commons.methodmonitor.req.handler.MethodMonitorServlet");
        ctx.addServletMappingDecoded("/_mm/internal/*", "mm");
        Tomcat.addServlet(ctx, "shop", ShopServlet.class.getName());
        ctx.addServletMappingDecoded("/shop/*", "shop");
        tomcat.start();

        // This loader exists only after tomcat.start.
        ClassLoader webapp = ctx.getLoader().getClassLoader();
        Thread.currentThread().setContextClassLoader(webapp);
        ((Callable<?>) webapp.loadClass(Boot.class.getName()).getConstructor().newInstance()).call();

        String server = "http://localhost:" + tomcat.getConnector().getLocalPort();
        HttpClient http = HttpClient.newHttpClient();
        HttpResponse<String> order = http.send(HttpRequest.newBuilder(URI.create(server + "/shop/order"))
                .header("Cookie", "_mm_enable=true").build(), HttpResponse.BodyHandlers.ofString());
        System.out.println("GET /shop/order with _mm_enable=true -> " + order.statusCode() + " " + order.body());

        Optional<Path> meta = Optional.empty();
        // The files appear after the response, so main polls up to 100 times at 100 ms, about 10
        // seconds; orElseThrow ends the run if none appears.
        for (int i = 0; i < 100 && meta.isEmpty(); i++) {
            Thread.sleep(100);
            try (Stream<Path> files = Files.list(mmDir)) {
                meta = files.filter(p -> p.getFileName().toString().startsWith("MM_META_")).findFirst();
            }
        }
        // The meta file's JSON names the recording; prefixing it with MM_MAIN_ gives the key the
        // servlet looks up.
        String fileName = new JSONObject(Files.readString(meta.orElseThrow())).getString("fileName");
        HttpResponse<String> tree = http.send(HttpRequest.newBuilder(URI.create(server + "/_mm/internal/getMMTree?key=MM_MAIN_" + fileName)).build(),
                HttpResponse.BodyHandlers.ofString());
        System.out.println("Method call tree from /_mm/internal/getMMTree:");
        // The tree sits under "data" and is printed with an indent of 2.
        System.out.println(new JSONObject(tree.body()).getJSONObject("data").toString(2));
        tomcat.stop();
        tomcat.destroy();
        // System.exit ends the JVM without waiting for any threads still running.
        System.exit(0);
    }
}
