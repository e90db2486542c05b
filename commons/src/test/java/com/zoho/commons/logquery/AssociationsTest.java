/*
 * Checks that associating a log type with a project, updating the association and removing it keep
 * three views in step: the project's cached list of associated log types, the record the log
 * server holds under the project's app id, and the LQ_Log_Type_Association row read straight over
 * JDBC. The second test runs associate and remove inside work that is made to throw, and expects
 * the cache, the server and the row to show no trace of the undone step. Every project name starts
 * with PREFIX, so the class teardown can delete this run's projects by prefix.
 */
package com.zoho.commons.logquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.logquery.exception.LQProjectException;
import com.zoho.commons.logquery.internal.LQConstants.LogTypeCategory;
import com.zoho.logs.server.LogServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Associations of log types to a project, with retention and search days. */
public class AssociationsTest {

    /**
     * The start time keeps names apart from earlier runs against the same database, and the lq3-
     * part keeps them apart from the lq2- and lq5- prefixes of the other classes, since
     * dropProjects deletes by prefix.
     */
    private static final String PREFIX = "lq3-" + System.currentTimeMillis() + "-";
    private static LogServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        // Passing null means no queue properties file is written; the returned server is the one
        // whose association records the assertions read.
        server = LQTestSupport.start(null);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Runs once after both tests, so projects are removed even when a test fails; the server
        // is closed inside this call as well.
        LQTestSupport.dropProjects(PREFIX);
    }

    @Test
    public void associateUpdateAndRemove() throws Exception {
        LogTypeManager logTypes = LQAccessAPI.getLogTypeManager();
        logTypes.getLogTypeCreator().withName("access").withType(LogTypeCategory.COMMON).create();
        LogType access = logTypes.getLogType("access");
        String name = PREFIX + "web";
        LQAccessAPI.getProjectManager().getProjectCreator().withName(name).create();
        LQProject project = LQAccessAPI.getProjectManager().getProject(name);
        // The server keys its association records by this app id from LQ_Project, not by the
        // numeric project id that row() uses.
        String appId = LQTestSupport.appId(name);

        // Stores a description, 30 storage days and 7 searchable days; the checks below read each
        // value back from the cache, the server and the table.
        project.getLogTypeAssociationManager().withLogType(access).withDescription("web access")
                .withStorageRetentionDays(30).withSearchableDays(7).associate();
        assertTrue(project.getAssociatedLogTypes().contains("access"));
        assertEquals(30, server.getAssociation(appId, "access").storageDays);
        assertEquals(7, server.getAssociation(appId, "access").searchableDays);
        // row() joins the description and the two day counts with bars, so this one string checks
        // all three columns of the single association row.
        assertEquals("web access|30|7", row(project.getProjectId()));
        // A fresh getProject by name must also see the association, not only the instance that
        // made it.
        assertTrue(LQAccessAPI.getProjectManager().getProject(name).getAssociatedLogTypes().contains("access"));

        try {
            // Associating the same log type again must throw LQProjectException even with
            // identical values; the empty catch is the passing path.
            project.getLogTypeAssociationManager().withLogType(access).withStorageRetentionDays(30).withSearchableDays(7).associate();
            fail("a second association of the same log type must be refused");
        } catch (LQProjectException expected) {
        }

        project.getLogTypeAssociationManager().withLogType(access).withStorageRetentionDays(60).withSearchableDays(14).updateAssociation();
        assertEquals(60, server.getAssociation(appId, "access").storageDays);
        // With no withDescription on the update builder, the earlier description comes back as
        // null on the server, and row() renders that null as the text null.
        assertNull(server.getAssociation(appId, "access").description);
        assertEquals("null|60|14", row(project.getProjectId()));

        // The same manager instance is kept so that doesAssociationExist can be asked of it after
        // the removal.
        AssociationManager remover = project.getLogTypeAssociationManager().withLogType(access);
        remover.removeAssociation();
        assertFalse(remover.doesAssociationExist());
        assertFalse(project.getAssociatedLogTypes().contains("access"));
        assertNull(server.getAssociation(appId, "access"));
        assertNull(row(project.getProjectId()));
    }

    @Test
    public void rolledBackAssociateAndRemoveLeaveTheCacheAsTheRows() throws Exception {
        LQAccessAPI.getLogTypeManager().getLogTypeCreator().withName("audit").withType(LogTypeCategory.COMMON).create();
        LogType audit = LQAccessAPI.getLogTypeManager().getLogType("audit");
        String name = PREFIX + "rollback";
        LQAccessAPI.getProjectManager().getProjectCreator().withName(name).create();
        LQProject project = LQAccessAPI.getProjectManager().getProject(name);
        String appId = LQTestSupport.appId(name);
        // One bean made with TransactionType._REQUIRES serves both runs that throw and the final
        // removal that does not.
        MangoBean required = MangoBean.newBiter("public", TransactionType._REQUIRES);

        // Associate, then throw: the cache, the server record and the table row must all stay
        // absent afterwards.
        rollBack(required, () -> project.getLogTypeAssociationManager().withLogType(audit).withStorageRetentionDays(30).withSearchableDays(7).associate());
        assertFalse(project.getAssociatedLogTypes().contains("audit"));
        assertNull(server.getAssociation(appId, "audit"));
        assertNull(row(project.getProjectId()));

        project.getLogTypeAssociationManager().withLogType(audit).withStorageRetentionDays(30).withSearchableDays(7).associate();
        // Now a real association exists; a removal whose work then throws must leave it in the
        // cache, on the server and in the table, with the description null because none was given.
        rollBack(required, () -> project.getLogTypeAssociationManager().withLogType(audit).removeAssociation());
        assertTrue(project.getAssociatedLogTypes().contains("audit"));
        assertEquals(30, server.getAssociation(appId, "audit").storageDays);
        assertEquals("null|30|7", row(project.getProjectId()));
        // The same removal through sourBite without a throw does take effect, which shows that the
        // unchanged state above comes from the throw and not from sourBite itself.
        required.sourBite(() -> {
            project.getLogTypeAssociationManager().withLogType(audit).removeAssociation();
            return null;
        });
        assertFalse(project.getAssociatedLogTypes().contains("audit"));
        assertNull(server.getAssociation(appId, "audit"));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so the builder calls can be passed as
     * lambdas.
     */
    private interface Work {
        void run() throws Exception;
    }

    /**
     * Runs the work through sourBite and then throws, expecting the exception with that message to
     * reach the caller; fail() raises an AssertionError, which the catch of Exception does not
     * take, and any other exception fails the message check.
     */
    private static void rollBack(MangoBean bean, Work work) {
        try {
            bean.sourBite(() -> {
                work.run();
                throw new IllegalStateException("roll back");
            });
            fail();
        } catch (Exception expected) {
            assertEquals("roll back", expected.getMessage());
        }
    }

    /**
     * Reads the association from the table over JDBC with the db.* properties that LQTestSupport
     * set, bypassing the library cache; returns description, storage days and searchable days
     * joined by bars for the first row, or null when the project has no row.
     */
    private static String row(long projectId) throws Exception {
        try (Connection conn = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
             PreparedStatement ps = conn.prepareStatement("SELECT DESCRIPTION, STORAGE_RETENTION_DAYS, SEARCHABLE_DAYS FROM LQ_Log_Type_Association WHERE PROJECT_ID = ?")) {
            ps.setLong(1, projectId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) + "|" + rs.getInt(2) + "|" + rs.getInt(3) : null;
            }
        }
    }
}
