/*
 * Follows a single project across the library, the LQ_Project table and the log server: it must be
 * absent before create, appear on the server under its app id with its name, read back with a
 * positive id and no associations, refuse a second create of the same name, and vanish from all
 * three after delete.
 */
package com.zoho.commons.logquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.commons.logquery.exception.LQProjectException;
import com.zoho.commons.logquery.internal.LQConstants.ProjectUploadType;
import com.zoho.logs.server.LogServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Projects (create, get, delete) on the log server and in LQ_Project. */
public class ProjectsTest {

    /**
     * lq2- plus the start time keeps this class's names apart from the other classes and from
     * earlier runs.
     */
    private static final String PREFIX = "lq2-" + System.currentTimeMillis() + "-";
    private static LogServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        server = LQTestSupport.start(null);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        LQTestSupport.dropProjects(PREFIX);
    }

    @Test
    public void createGetAndDelete() throws Exception {
        ProjectManager manager = LQAccessAPI.getProjectManager();
        String name = PREFIX + "billing";
        assertNull(manager.getProject(name));
        manager.getProjectCreator().withName(name).withDefaultUploadType(ProjectUploadType.ZQUEUE).create();

        String appId = LQTestSupport.appId(name);
        // getProjects maps each app id to its project name.
        assertEquals(name, server.getProjects().get(appId));
        LQProject project = manager.getProject(name);
        assertEquals(name, project.getProjectName());
        assertTrue(project.getProjectId() > 0);
        assertTrue(project.getAssociatedLogTypes().isEmpty());

        try {
            manager.getProjectCreator().withName(name).create();
            fail("a second project of the same name must be refused");
        } catch (LQProjectException expected) {
            assertEquals("Project Already Exists", expected.getMessage());
        }

        manager.deleteProject(project);
        assertNull(manager.getProject(name));
        // The LQ_Project row itself is gone, not just hidden by the library.
        assertNull(LQTestSupport.appId(name));
        assertFalse(server.getProjects().containsKey(appId));
    }
}
