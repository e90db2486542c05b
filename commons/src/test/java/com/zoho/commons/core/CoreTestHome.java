/*
 * Gathers library settings and per-module conf files in memory; install then writes them under a
 * fresh temporary folder and sets app.home to it. The static helpers talk directly to the same
 * PostgreSQL database and to Redis, using connection settings taken from system properties. Tests
 * use them to set up tables and to inspect what the library stored.
 */
package com.zoho.commons.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Writes a conf folder under a temporary app.home, as the host ships one, and points app.home at it.
 * Must run before any library class loads (the library reads its settings once per JVM).
 */
public final class CoreTestHome {

    private final File home;
    /**
     * Insertion order is kept, so the properties file lists the defaults first, and config with an
     * existing key replaces its value in place.
     */
    private final Map<String, String> zclConfig = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> moduleFiles = new LinkedHashMap<>();

    public CoreTestHome() throws IOException {
        home = Files.createTempDirectory("zcl-core-home").toFile();
        // Defaults every home starts with; config can override any of them before install.
        zclConfig.put("redis.max.active.connections", "4");
        zclConfig.put("redis.read.timeout", "2000");
        zclConfig.put("redis.multi.operation.batch.limit", "2");
        zclConfig.put("connCloseDelayNotifyTime", "60000");
    }

    public CoreTestHome config(String key, String value) {
        zclConfig.put(key, value);
        return this;
    }

    /** Adds a file to a module's conf folder; modules are listed in module.xml in the order first named. */
    public CoreTestHome moduleFile(String module, String fileName, String content) {
        moduleFiles.computeIfAbsent(module, m -> new LinkedHashMap<>()).put(fileName, content);
        return this;
    }

    public File install() throws IOException {
        File conf = new File(home, "conf");
        StringBuilder props = new StringBuilder();
        // Each entry becomes a key=value line, written as given with no escaping.
        zclConfig.forEach((k, v) -> props.append(k).append('=').append(v).append('\n'));
        write(new File(conf, "ZCL/zcl-config.properties"), props.toString());
        StringBuilder modules = new StringBuilder("<?xml version=\"1.0\"?>\n<modules>\n");
        moduleFiles.forEach((module, files) -> {
            // Each module's files go under conf/ followed by the module name.
            modules.append("  <Module MODULENAME=\"").append(module).append("\"/>\n");
            files.forEach((name, content) -> write(new File(conf, module + "/" + name), content));
        });
        write(new File(conf, "module.xml"), modules.append("</modules>\n").toString());
        write(new File(conf, "configuration.properties"), "db.url=" + DB_URL + "\ndb.user=" + DB_USER + "\ndb.password=" + DB_PASSWORD + "\ndb.type=postgres\n");
        // app.home is set only after every file is written, so a library reading it finds the
        // whole conf folder; the returned home lets a test rewrite files later.
        System.setProperty("app.home", home.getAbsolutePath());
        return home;
    }

    /**
     * Read once when the class initializes; -Ddb.url, -Ddb.user and -Ddb.password override the
     * defaults.
     */
    static final String DB_URL = System.getProperty("db.url", "jdbc:postgresql://localhost:5432/zcl");
    static final String DB_USER = System.getProperty("db.user", "zcl");
    static final String DB_PASSWORD = System.getProperty("db.password", "zcl");

    /** Runs statements on the test database, outside the library. */
    public static void sql(String... statements) throws SQLException {
        // A new connection per call; with JDBC's default auto-commit each statement commits on its
        // own, so statements before a failing one stay applied.
        try (Connection conn = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD); Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /** Applies a schema file shipped with the main code (classpath resource), statement by statement. */
    public static void schema(String resource) throws IOException, SQLException {
        try (InputStream in = CoreTestHome.class.getClassLoader().getResourceAsStream(resource)) {
            // Drops every line starting with -- and splits on each semicolon plus the whitespace
            // after it. For a file of CREATE A; then CREATE B;, split drops the trailing empty
            // piece, leaving two statements.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            sql(text.split(";\\s*"));
        }
    }

    /** The first column of every row of a query. */
    public static List<Object> column(String query) throws SQLException {
        List<Object> values = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                // getObject returns the driver's Java type, for example Integer for an INTEGER
                // column, so results compare with List.of(1, ...).
                values.add(rs.getObject(1));
            }
        }
        return values;
    }

    /** A direct connection to one Redis DB, to look at what the library wrote. */
    public static Jedis redis(int db) {
        // Host and port come from the redis.host and redis.port system properties; the caller must
        // close the connection.
        Jedis jedis = new Jedis(System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379));
        jedis.select(db);
        return jedis;
    }

    private static void write(File file, String content) {
        try {
            // Parent folders are created first; IOException is rethrown unchecked so write can be
            // called inside the forEach lambdas of install.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
