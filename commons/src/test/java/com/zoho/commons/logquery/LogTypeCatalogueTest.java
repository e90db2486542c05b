/*
 * Exercises the log-type catalogue against both the library and the log server: creating a type
 * with two fields, reading it back, refusing a duplicate, updating its category while adding a
 * field, listing, and deleting, which leaves the server record in place but inactive. A second
 * test checks two refusals, one by the field builder and one by update. A third begins a
 * transaction, creates a type inside it and rolls back, expecting the server and the catalogue
 * both to drop it. Log type names are fixed rather than prefixed, and teardown only closes the
 * server.
 */
package com.zoho.commons.logquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.persistence.DataAccess;
import com.zoho.commons.logquery.exception.LQFieldException;
import com.zoho.commons.logquery.exception.LQLogTypeException;
import com.zoho.commons.logquery.internal.LQConstants.FieldDataType;
import com.zoho.commons.logquery.internal.LQConstants.FieldFormat;
import com.zoho.commons.logquery.internal.LQConstants.LogTypeCategory;
import com.zoho.commons.logquery.internal.LQConstants.LogTypeStatus;
import com.zoho.logs.server.LogServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The log-type catalogue (define fields and types; get, list, update, delete). */
public class LogTypeCatalogueTest {

    private static LogServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        // No projects are made here, so unlike the project tests the teardown only closes the
        // server and deletes no rows.
        server = LQTestSupport.start(null);
    }

    @AfterClass
    public static void tearDown() {
        server.close();
    }

    @Test
    public void defineGetListUpdateAndDelete() throws Exception {
        LogTypeManager manager = LQAccessAPI.getLogTypeManager();
        // A LONG field with aggregation and a size format; the server must report it as type Long
        // with stats true and the field_format value checked below.
        Field size = manager.getFieldInstantiator().withName("size").withDataType(FieldDataType.LONG)
                .aggregationEnabled().withFieldFormat(FieldFormat.SIZE_IN_BYTES).instance();
        // Only searchableThroughQuery is set on this text field, because aggregationEnabled on a
        // STRING field is refused, as the second test shows.
        Field user = manager.getFieldInstantiator().withName("user").withDataType(FieldDataType.STRING)
                .searchableThroughQuery().instance();
        manager.getLogTypeCreator().withName("orders").withType(LogTypeCategory.COMMON).withField(size).withField(user).create();

        LogType orders = manager.getLogType("orders");
        assertEquals("orders", orders.getName());
        assertEquals(LogTypeCategory.COMMON, orders.getCategory());
        assertEquals(LogTypeStatus.ACTIVE, orders.getStatus());
        // server.getLogType returns the server's own record, so these checks see what the server
        // received rather than the library's cache.
        JSONObject sizeOnServer = server.getLogType("orders").fields.get("size");
        assertEquals(Set.of("size", "user"), server.getLogType("orders").fields.keySet());
        assertEquals("Long", sizeOnServer.getString("type"));
        assertTrue(sizeOnServer.getBoolean("stats"));
        assertEquals(20, sizeOnServer.getInt("field_format"));

        try {
            // A create with an existing name must throw LQLogTypeException even when it carries no
            // fields.
            manager.getLogTypeCreator().withName("orders").withType(LogTypeCategory.COMMON).create();
            fail("a second create of the same name must be refused");
        } catch (LQLogTypeException expected) {
        }

        Field ip = manager.getFieldInstantiator().withName("client").withDataType(FieldDataType.IP).instance();
        // The update carries only the new field, yet the server ends with all three, so fields
        // given to update are added to the existing ones rather than replacing them.
        manager.getLogTypeCreator().withName("orders").withType(LogTypeCategory.HYBRID).withField(ip).update();
        assertEquals(LogTypeCategory.HYBRID, manager.getLogType("orders").getCategory());
        assertEquals(Set.of("size", "user", "client"), server.getLogType("orders").fields.keySet());

        manager.getLogTypeCreator().withName("payments").withType(LogTypeCategory.COMMON).create();
        Map<String, LogType> listed = new HashMap<>();
        // getAllLogTypes yields an Iterator, so it is copied into a map by name; types made by
        // other tests may also appear, hence the containsAll check.
        for (Iterator<LogType> it = manager.getAllLogTypes(); it.hasNext(); ) {
            LogType lt = it.next();
            listed.put(lt.getName(), lt);
        }
        assertTrue(listed.keySet().containsAll(Set.of("orders", "payments")));
        assertEquals(LogTypeStatus.ACTIVE, listed.get("payments").getStatus());

        // After delete, getLogType returns null, while the server keeps its record with active
        // false and the full listing still returns the type as INACTIVE.
        manager.deleteLogType(orders);
        assertNull(manager.getLogType("orders"));
        assertFalse(server.getLogType("orders").active);
        listed.clear();
        for (Iterator<LogType> it = manager.getAllLogTypes(); it.hasNext(); ) {
            LogType lt = it.next();
            listed.put(lt.getName(), lt);
        }
        assertEquals(LogTypeStatus.INACTIVE, listed.get("orders").getStatus());
    }

    @Test
    public void statsOnlyOnNumberFieldsAndUpdateNeedsAnExistingType() throws Exception {
        LogTypeManager manager = LQAccessAPI.getLogTypeManager();
        try {
            // The refusal comes from instance() itself, before the field is used in any create.
            manager.getFieldInstantiator().withName("path").withDataType(FieldDataType.STRING).aggregationEnabled().instance();
            fail("stats on a text field must be refused");
        } catch (LQFieldException expected) {
        }
        try {
            // update on a name never created must fail with exactly this message, which the assert
            // pins.
            manager.getLogTypeCreator().withName("never-made").withType(LogTypeCategory.COMMON).update();
            fail("update of an unknown log type must be refused");
        } catch (LQLogTypeException expected) {
            assertEquals("LogType does not Exist.", expected.getMessage());
        }
    }

    @Test
    public void createInARolledBackTransactionIsUndoneOnTheServer() throws Exception {
        LogTypeManager manager = LQAccessAPI.getLogTypeManager();
        // The transaction is begun on DataAccess's transaction manager, so the create below runs
        // inside it.
        DataAccess.getTransactionManager().begin();
        try {
            manager.getLogTypeCreator().withName("drafts").withType(LogTypeCategory.COMMON).create();
            // While the transaction is still open the server already shows the type as active; the
            // rollback in finally must undo that too.
            assertTrue(server.getLogType("drafts").active);
        } finally {
            DataAccess.getTransactionManager().rollback();
        }
        // After rollback the server keeps a record for the name but marked inactive, and the
        // catalogue no longer returns the type.
        assertFalse(server.getLogType("drafts").active);
        assertNull(manager.getLogType("drafts"));
    }
}
