/*
 * Covers the bucket calls of StratusAccessApi and Bucket against the store that StratusTestSupport
 * resets before every test. The application works with plain names such as "photos", while the
 * store holds them under PREFIX + name. The tests create, read and delete buckets and their flags
 * and owner. They also replace CORS rule lists and build REST, virtual-host signed and resource
 * URLs. Every signature the tests produce is checked back through the client's verify calls.
 */
package com.zoho.commons.file.stratus;

import static com.zoho.commons.file.stratus.StratusTestSupport.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.sdk.application.pojo.cors.CorsRule;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;

/** Bucket lifecycle, CORS rules, REST and signed URLs. */
public class StratusBucketTest {

    @Before
    public void setUp() {
        // Resets the shared client store so buckets from an earlier test never leak into this one.
        StratusTestSupport.setUp();
    }

    @Test
    public void bucketLifecycleWithServicePrefixedNames() throws Exception {
        // Lookups use the plain name, and an absent bucket yields null rather than an exception.
        assertNull(StratusAccessApi.getBucket("photos"));
        StratusAccessApi.createBucket("photos", true, false);
        // The fourth argument is stored as the bucket owner, as the headBucket check on "secrets"
        // shows.
        StratusAccessApi.createBucket("secrets", false, true, 42L);

        Bucket photos = StratusAccessApi.getBucket("photos");
        assertTrue(photos.isVersioned());
        assertFalse(photos.isEncrypted());
        Bucket secrets = StratusAccessApi.getBucket("secrets");
        assertFalse(secrets.isVersioned());
        assertTrue(secrets.isEncrypted());

        // Reading through the client needs the prefixed name, which shows the plain name is mapped
        // to "files-7-photos" on the way in.
        ZOSBucket stored = StratusClientAPI.headBucket(PREFIX + "photos");
        assertEquals(StratusTestSupport.DATASPACE, stored.getDataspaceId());
        assertEquals(Long.valueOf(42L), StratusClientAPI.headBucket(PREFIX + "secrets").getOwner());

        StratusAccessApi.deleteBucket("photos");
        assertNull(StratusAccessApi.getBucket("photos"));
        // Only "secrets" is left, so a delete removes just the named bucket.
        assertEquals(1, StratusClientAPI.listAllBuckets().size());
    }

    @Test
    public void corsRulesPutUpdateDelete() throws Exception {
        StratusAccessApi.createBucket("web", false, false);
        Bucket bucket = StratusAccessApi.getBucket("web");
        CorsRule get = CorsRule.builder().addAllowedOrigin("https://a.test").addAllowedMethod("GET").maxAgeSeconds(60).build();
        CorsRule put = CorsRule.builder().addAllowedOrigin("*").addAllowedMethod("PUT").addAllowedHeader("x-h").build();

        assertTrue(bucket.getCors().isEmpty());
        bucket.putCors(get, put);
        // Rules come back in the order they were put.
        assertEquals(Arrays.asList(get, put), bucket.getCors());
        bucket.updateCors(put);
        // An update replaces the whole rule list rather than adding to it.
        assertEquals(Collections.singletonList(put), bucket.getCors());
        bucket.deleteCors();
        assertTrue(bucket.getCors().isEmpty());
        // Putting an empty set of rules is refused.
        assertThrows(IllegalArgumentException.class, () -> bucket.putCors());
    }

    @Test
    public void restAndSignedUrls() throws Exception {
        StratusAccessApi.createBucket("files", false, false);
        Bucket bucket = StratusAccessApi.getBucket("files");
        String name = PREFIX + "files";

        String url = bucket.getURLForRESTApi("a/x.txt");
        String prefix = "https://stratus.internal.test/storage/" + name + "/a/x.txt?signature=";
        assertTrue(url, url.startsWith(prefix));
        // The signature is everything after "?signature=", and it must verify for the same
        // prefixed bucket and key.
        assertTrue(StratusClientAPI.verifySignature(name, "a/x.txt", url.substring(prefix.length())));

        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("response-content-type", "text/plain");
        String signed = bucket.getVHSignedPublicUrlForRESTApiObjectDownload("a/x.txt", 300, headers);
        String vhs = "https://" + name + ".vhs.stratus.test/a/x.txt";
        assertTrue(signed, signed.startsWith(vhs + "?signature=") && signed.endsWith("&expiryInSeconds=300"));
        // The signature sits between "?signature=" and "&expiryInSeconds=", and the test cuts it
        // out by those two markers.
        String signature = signed.substring((vhs + "?signature=").length(), signed.indexOf("&expiryInSeconds="));
        assertTrue(StratusClientAPI.verifySignatureForVersion2(name, "a/x.txt", 300, headers, signature));
        // The expiry is part of what is signed, so the same signature fails for 301 seconds
        // instead of 300.
        assertFalse(StratusClientAPI.verifySignatureForVersion2(name, "a/x.txt", 301, headers, signature));

        assertEquals(vhs, bucket.getVHSRESTApiObjectUrl("a/x.txt"));
        assertEquals("https://resources.stratus.test/" + name + "/a/x.txt", bucket.getStratusResourceRESTApiObjectUrl("a/x.txt"));
        assertEquals("https://resources.stratus.test/" + name + "/_zipDownload", bucket.getStratusResourceRESTApiZipObjectsUrl());
        // A blank key is refused before any URL is built.
        assertThrows(IllegalArgumentException.class, () -> bucket.getURLForRESTApi(" "));
    }
}
