/*
 * Builds a throwaway app.home in a new temp directory. It holds conf/ZCL/zcl-config.properties,
 * conf/configuration.properties, conf/QueueTest/zcl-queue.properties and a module.xml naming the
 * one module QueueTest, each copied from the /queue classpath folder. startup() replays the host's
 * start sequence. await() polls a condition every 20 ms and throws AssertionError after about 10
 * seconds.
 */
package com.zoho.commons.queue;

import com.adventnet.mfw.message.Messenger;
import com.zoho.commons.service.ZCLStartup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * Test host: writes an app.home conf folder (zcl-config.properties, configuration.properties,
 * module.xml and the module's zcl-queue.properties from src/test/resources/queue) and drives
 * ZCLStartup as the host framework does.
 */
final class QueueTestHome {

    private QueueTestHome() {
    }

    /** Must run before any library class loads (settings are read once per JVM). */
    static void create(String queueProperties, String configurationProperties) throws IOException {
        Path home = Files.createTempDirectory("zcl-queue-home");
        Path conf = home.resolve("conf");
        Files.createDirectories(conf.resolve("ZCL"));
        Files.createDirectories(conf.resolve("QueueTest"));
        copy("zcl-config.properties", conf.resolve("ZCL/zcl-config.properties"));
        copy(configurationProperties, conf.resolve("configuration.properties"));
        copy(queueProperties, conf.resolve("QueueTest/zcl-queue.properties"));
        // The module name matches the QueueTest folder that holds the copied queue properties.
        Files.writeString(conf.resolve("module.xml"), "<modules><Module MODULENAME=\"QueueTest\"/></modules>");
        // Both properties are JVM-wide, so a later create call points them at a new home.
        System.setProperty("app.home", home.toString());
        System.setProperty("zl.logs.dir", home.resolve("logs").toString());
    }

    private static void copy(String resource, Path target) throws IOException {
        // For a missing resource getResourceAsStream returns null and Files.copy then throws
        // NullPointerException, so a misnamed properties file makes create fail.
        try (InputStream in = QueueTestHome.class.getResourceAsStream("/queue/" + resource)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** create(null), start() and the host's "startupNotification". */
    static ZCLStartup startup() throws Exception {
        ZCLStartup startup = new ZCLStartup();
        startup.create(null);
        startup.start();
        Messenger.publish("startupNotification", "started");
        return startup;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a false result. So the condition always runs at least
        // once, and a slow condition can run past 10 seconds before the timeout fires.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
