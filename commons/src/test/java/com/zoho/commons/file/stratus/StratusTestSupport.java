/*
 * Shared test set-up and stream helpers for the object-store tests. setUp points app.home at the
 * "/stratus" test resource folder and registers the service info supplier. It does both only on
 * its first call, guarded by a static flag, because registration is global to the JVM. Every call
 * clears the in-memory client store, so each test starts empty. write and read close their
 * streams, and callers can count on each object being complete before they read it.
 */
package com.zoho.commons.file.stratus;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.zoho.commons.ServiceInfoSupplier;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;

/**
 * Does the host's part for the object-store jobs, once per JVM: app.home (conf/configuration.properties
 * holds the three domain settings read through Configuration), the service info supplier (bucket name id "7", numeric dataspace "1001"; the object-store
 * service name is "Files") and the "MangoBean-ST" bean. Buckets are then named "files-7-<name>".
 */
public final class StratusTestSupport {

    /**
     * Built from the supplier's bucket name id "7", so a plain name "docs" is stored as
     * "files-7-docs".
     */
    public static final String PREFIX = "files-7-";
    public static final String DATASPACE = "1001";
    /**
     * Read and set only inside the synchronized setUp, so two threads cannot register the supplier
     * twice.
     */
    private static boolean registered;

    private StratusTestSupport() {
    }

    public static synchronized void setUp() {
        if (!registered) {
            try {
                // The resource must be a folder on the file system for the URI-to-File conversion
                // to work; a malformed URI is rethrown unchecked.
                System.setProperty("app.home", new File(StratusTestSupport.class.getResource("/stratus").toURI()).getPath());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            ServiceInfoHolder.registerSupplier(new ServiceInfoSupplier() {
                @Override
                public String getIdForStratusBucketName() {
                    return "7";
                }

                @Override
                public String getDataspaceName() {
                    return DATASPACE;
                }

                @Override
                public String getZQTopicForProducingZLQueryLog() {
                    // Returning null here means no topic is configured for query logs.
                    return null;
                }
            });
            registered = true;
        }
        // Runs on every call, not just the first, so data never survives from one test to the
        // next.
        StratusClientAPI.reset();
    }

    static void write(Bucket bucket, String key, String content, ObjectCreateConfig config) throws Exception {
        // Closing the writer flushes its buffer into the stream that createObject returned and
        // closes that stream, which completes the object.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(bucket.createObject(key, config), UTF_8))) {
            writer.write(content);
        }
    }

    static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // The stream is always closed, even when reading fails.
            return new String(stream.readAllBytes(), UTF_8);
        }
    }
}
