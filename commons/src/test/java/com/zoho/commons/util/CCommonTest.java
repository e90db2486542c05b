/*
 * Builds a temporary home with two global keys and three module folders. It then checks that
 * ZCLProperties gives typed values from the global file. A missing key yields false for a boolean
 * but a NullPointerException for an int. The per-module lookup returns only the modules that hold
 * the file, in module.xml order, and fails with IOException once module.xml is removed.
 */
package com.zoho.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zoho.commons.core.CoreTestHome;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** Global keys from conf/ZCL/zcl-config.properties; per-module files found through conf/module.xml. */
public class CCommonTest {

    @Test
    public void findsGlobalKeysAndModuleFiles() throws Exception {
        File home = new CoreTestHome()
                .config("queue.poll.size", "25")
                .config("setFunctionColumnDataType", "TRUE")
                .moduleFile("Zeta", "zcl-queue.properties", "a=1\n")
                .moduleFile("Alpha", "other.properties", "b=2\n")
                .moduleFile("Beta", "zcl-queue.properties", "topic.queue.type=IN_MEMORY_QUEUE\n")
                .install();
        // initialize must run after install so it reads this home's conf folder.
        ZCLProperties.initialize();
        assertEquals(new File(home, "conf").getPath(), ZCLProperties.CONTEXT_CONF_DIR);
        assertEquals(25, ZCLProperties.getInt("queue.poll.size"));
        // The stored value is upper-case "TRUE" and still reads as true.
        assertEquals(true, ZCLProperties.getBoolean("setFunctionColumnDataType"));
        assertFalse(ZCLProperties.getBoolean("no.such.key"));
        try {
            ZCLProperties.getInt("no.such.key");
            fail();
        } catch (NullPointerException expected) {
        }

        // Module order of module.xml; modules without the file are skipped.
        List<File> files = CCommon.getConfFileFromAllModules("zcl-queue.properties");
        // Alpha is declared but only holds other.properties, so it is skipped. Zeta comes before
        // Beta although it sorts after it, so the result is not alphabetical.
        assertEquals(List.of(new File(home, "conf/Zeta/zcl-queue.properties"), new File(home, "conf/Beta/zcl-queue.properties")), files);
        // CommonUtil's lookup returns the same list as CCommon's.
        assertEquals(files, CommonUtil.getConfFileFromAllModules("zcl-queue.properties"));
        assertEquals("IN_MEMORY_QUEUE", CCommon.loadProperties(files.get(1)).getProperty("topic.queue.type"));

        // Without module.xml the lookup throws rather than returning an empty list.
        new File(home, "conf/module.xml").delete();
        try {
            CCommon.getConfFileFromAllModules("zcl-queue.properties");
            fail();
        } catch (IOException expected) {
        }
    }
}
