/*
 * Configures the database tests through system properties and gives them direct fixture access.
 * setUp writes conf/ZCL/zcl-config.properties under a new temporary app.home. It points db.* at
 * database zcl and distdb.* at zcl_ts on the same server with the same credentials. open, sql and
 * rows then connect through DriverManager with those properties, outside the program's own access
 * layer. Because open reads db.type and the credentials, sql and rows work only after setUp has
 * run.
 */
package com.zoho.commons.db.rdbms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test settings for the db area: a temporary app.home with conf/ZCL/zcl-config.properties and the
 * persistence stand-in's db.* / distdb.* settings. Servers come from the system properties or
 * environment variables ZCL_TEST_PG_URL, ZCL_TEST_MYSQL_URL, ZCL_TEST_DB_USER, ZCL_TEST_DB_PASSWORD
 * (defaults: local PostgreSQL 15 / MariaDB, user zcl). Call setUp before any program class loads.
 */
public final class DBTestSupport {
    public static final String POSTGRES = "postgres";
    public static final String MYSQL = "mysql";

    private DBTestSupport() {
    }

    /**
     * A system property wins over an environment variable of the same name, and the default is
     * used only when both are absent.
     */
    private static String setting(String key, String def) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        return value == null ? def : value;
    }

    public static String url(String dbType, String database) {
        return POSTGRES.equals(dbType) ? setting("ZCL_TEST_PG_URL", "jdbc:postgresql://localhost:5432/") + database
                : setting("ZCL_TEST_MYSQL_URL", "jdbc:mariadb://127.0.0.1:3306/") + database;
    }

    public static Path setUp(String dbType, String... zclConfigLines) throws IOException {
        // Every call makes a new directory, and nothing here deletes it.
        Path home = Files.createTempDirectory("zcl-db");
        Path zclConf = Files.createDirectories(home.resolve("conf").resolve("ZCL"));
        // connCloseDelayNotifyTime=60000 is always written first, and the caller's lines follow it
        // in the order given.
        List<String> lines = new ArrayList<>(Arrays.asList("connCloseDelayNotifyTime=60000"));
        lines.addAll(Arrays.asList(zclConfigLines));
        Files.write(zclConf.resolve("zcl-config.properties"), lines);
        System.setProperty("app.home", home.toString());
        System.setProperty("db.type", dbType);
        System.setProperty("db.url", url(dbType, "zcl"));
        System.setProperty("db.user", setting("ZCL_TEST_DB_USER", "zcl"));
        System.setProperty("db.password", setting("ZCL_TEST_DB_PASSWORD", "zcl"));
        System.setProperty("distdb.type", dbType);
        System.setProperty("distdb.url", url(dbType, "zcl_ts"));
        // distdb reuses the credentials just stored in db.user and db.password, so both databases
        // must accept the same login.
        System.setProperty("distdb.user", System.getProperty("db.user"));
        System.setProperty("distdb.password", System.getProperty("db.password"));
        return home;
    }

    private static Connection open(String database) throws SQLException {
        // Every call opens a new connection; the caller must close it.
        return DriverManager.getConnection(url(System.getProperty("db.type"), database), System.getProperty("db.user"), System.getProperty("db.password"));
    }

    /** Runs fixture statements on the given database (zcl or zcl_ts). */
    public static void sql(String database, String... statements) throws SQLException {
        // Statements run in order on one connection, each committed on its own under JDBC's
        // default auto-commit. A failing statement stops the rest, while earlier ones stay
        // applied.
        try (Connection conn = open(database); Statement stmt = conn.createStatement()) {
            for (String s : statements) {
                stmt.execute(s);
            }
        }
    }

    /** Rows of a query as lists of values, for assertions. */
    public static List<List<Object>> rows(String database, String query) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection conn = open(database); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                // Values come from getObject, so their Java types are the driver's, such as
                // Integer for INT and Long for BIGINT; the tests' expected lists depend on this.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
