/*
 * Builds one test environment in a fixed order: a log server, a new temporary app.home with its
 * conf tree, the database schema, and last ZCLStartup, which needs the conf files and tables to be
 * in place before it runs. The server and app home live in static fields shared by every test
 * class that calls start, and dropProjects is the matching teardown that also closes that server.
 * appId gives tests the LQ_APP_ID that the server uses as its key for projects and associations.
 */
package com.zoho.commons.logquery;

import com.zoho.commons.core.CoreTestHome;
import com.zoho.commons.service.ZCLStartup;
import com.zoho.logs.server.LogServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Does the host's part for the log-store jobs: starts the log server stand-in, writes a conf folder
 * under a fresh app.home with the log.query.* settings pointing at it, creates the schema shipped in
 * schema/core-postgres.sql and schema/logquery-postgres.sql on PostgreSQL, and runs ZCLStartup.create so the settings are loaded.
 */
final class LQTestSupport {

    /**
     * Overwritten by each start call; dropProjects closes whichever server was started last.
     */
    static LogServer server;
    static Path appHome;

    private LQTestSupport() {
    }

    /** {@code queueProps} is the content of conf/LQTest/zcl-queue.properties, or null for none. */
    static LogServer start(String queueProps) throws Exception {
        server = LogServer.start();
        appHome = Files.createTempDirectory("lq-app-home");
        // Set before ZCLStartup.create runs, so the conf folder written below is the one it reads.
        System.setProperty("app.home", appHome.toString());
        // setDefault keeps any db.* value already given, so the same tests can point at another
        // PostgreSQL database; the JDBC helpers in the tests read these same properties.
        setDefault("db.url", "jdbc:postgresql://localhost:5432/zcl");
        setDefault("db.user", "zcl");
        setDefault("db.password", "zcl");
        setDefault("db.type", "postgres");

        Path conf = Files.createDirectories(appHome.resolve("conf"));
        // Begins from the server's own settings, which point the log.query.* keys at it, and adds
        // the library's other settings to the same file.
        Properties zcl = server.settings();
        zcl.setProperty("connCloseDelayNotifyTime", "5000");
        // The queue client settings are added only when a queue properties file is asked for, with
        // the producer retry count set to one.
        if (queueProps != null) {
            zcl.setProperty("queue.zq.producerMaxRetriesCount", "1");
            zcl.setProperty("queue.zq.producerWaitTimesBeforeRetry", "100");
            zcl.setProperty("zqueue.client.id", "lq-test");
            zcl.setProperty("zqueue.client.secret", "lq-test");
            zcl.setProperty("zqueue.refresh.token", "lq-test");
            zcl.setProperty("zqueue.nonsas.dc.name", "local");
            zcl.setProperty("zqueue.dev.deployment", "true");
        }
        // Written to conf/ZCL/zcl-config.properties; the try-with-resources closes the stream
        // before startup reads the file.
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(conf.resolve("ZCL")).resolve("zcl-config.properties"))) {
            zcl.store(out, "log.query.* settings for the log server stand-in");
        }
        // Declares a single module named LQTest, the same name as the folder the queue properties
        // file goes into.
        Files.writeString(conf.resolve("module.xml"), "<modules><Module MODULENAME=\"LQTest\"/></modules>");
        if (queueProps != null) {
            Files.writeString(Files.createDirectories(conf.resolve("LQTest")).resolve("zcl-queue.properties"), queueProps);
        }
        createSchema();
        // Runs after the conf files and schema exist; null is passed straight through as its
        // argument.
        new ZCLStartup().create(null);
        return server;
    }

    /**
     * Only fills a property that is unset; a value given from outside is left alone.
     */
    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    private static void createSchema() throws Exception {
        CoreTestHome.schema("schema/core-postgres.sql");
        CoreTestHome.schema("schema/logquery-postgres.sql");
        // The dataspace row the application provisions; the table is shared with other areas' tests.
        CoreTestHome.sql("INSERT INTO ZCL_Dataspace (ZCL_DATASPACE_ID) SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM ZCL_Dataspace)");
    }

    /** The LQ_APP_ID of the project row with this name, or null. */
    static String appId(String projectName) throws Exception {
        // Opens a new connection for each call; if several rows share the name, only the first one
        // read is returned.
        try (Connection conn = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
             PreparedStatement ps = conn.prepareStatement("SELECT LQ_APP_ID FROM LQ_Project WHERE NAME = ?")) {
            ps.setString(1, projectName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Removes this run's projects (and, by cascade, their associations) from the DB; stops the server. */
    static void dropProjects(String namePrefix) throws Exception {
        try (Connection conn = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
             PreparedStatement ps = conn.prepareStatement("DELETE FROM LQ_Project WHERE NAME LIKE ?")) {
            // The trailing % makes this a prefix match, and any underscore or percent inside the
            // prefix would also act as a LIKE wildcard.
            ps.setString(1, namePrefix + "%");
            ps.executeUpdate();
        }
        // Closed here after the rows are gone, so a caller of dropProjects needs no separate
        // close.
        server.close();
        // the file upload leaves its temporary file in the working directory
        Files.deleteIfExists(Path.of("logsFile.json"));
    }
}
