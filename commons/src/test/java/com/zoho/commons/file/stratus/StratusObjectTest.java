/*
 * Tests object calls on two buckets that are re-created before each test. The calls cover writes
 * with metadata, TTL and overwrite, reads by version with or without metadata, listing by prefix
 * and version history. They also cover expiry, copy and duplicate, and trash by key, version and
 * prefix. All content passes through the write and read helpers of StratusTestSupport, so each
 * stream is closed before the next call.
 */
package com.zoho.commons.file.stratus;

import static com.zoho.commons.file.stratus.StratusTestSupport.read;
import static com.zoho.commons.file.stratus.StratusTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/** Objects in an unversioned bucket "docs" and a versioned bucket "vdocs". */
public class StratusObjectTest {

    /**
     * These fields are set again in setUp after every store reset, so each test starts with empty
     * buckets.
     */
    private Bucket docs;
    private Bucket vdocs;

    @Before
    public void setUp() throws Exception {
        StratusTestSupport.setUp();
        StratusAccessApi.createBucket("docs", false, false);
        StratusAccessApi.createBucket("vdocs", true, false);
        docs = StratusAccessApi.getBucket("docs");
        vdocs = StratusAccessApi.getBucket("vdocs");
    }

    private static ObjectCreateConfig config() {
        // A new config for each write keeps settings such as TTL or overwrite from one write out
        // of the next.
        return ObjectCreateConfig.newInstance();
    }

    private static List<String> keys(List<ObjectInfo> infos) {
        return infos.stream().map(ObjectInfo::getObjectKey).collect(Collectors.toList());
    }

    @Test
    public void putObjectWithMetadataTtlAndOverwrite() throws Exception {
        // A TTL of 2592000 seconds is 30 × 24 × 3600, so 30 days, and the metadata string is
        // stored exactly as given.
        write(docs, "a.txt", "hello", config().setTTL(2592000L).setMetaData("{\"owner\":1}"));
        // The true flag asks for the additional metadata along with the content.
        ObjectInfoWithContent info = docs.getObjectInfoWithContent("a.txt", true);
        assertEquals("hello", read(info.getContentStream()));
        assertEquals("{\"owner\":1}", info.getAdditionalMetaData());

        // By default a write to an existing key is refused with KEY_ALREADY_EXISTS.
        ZOSException refused = assertThrows(ZOSException.class, () -> write(docs, "a.txt", "again", config()));
        assertEquals(ZOSException.ErrorCode.KEY_ALREADY_EXISTS, refused.getErrorCode());
        write(docs, "a.txt", "replaced", config().overwriteExisting());
        assertEquals("replaced", read(docs.getObjectInfoWithContent("a.txt").getContentStream()));
    }

    @Test
    public void fetchObjectAndInfoByVersionAndExistence() throws Exception {
        write(vdocs, "r.txt", "one", config().setMetaData("m1"));
        // The version id is taken before the second write so the first version can still be read
        // afterwards.
        String first = vdocs.getObjectInfo("r.txt").getCurrentVersionId();
        write(vdocs, "r.txt", "two!", config().setMetaData("m2"));

        ObjectInfoWithContent latest = vdocs.getObjectInfoWithContent("r.txt");
        assertEquals("two!", read(latest.getContentStream()));
        // Content length is in bytes: "two!" is 4.
        assertEquals(Long.valueOf(4L), latest.getContentLength());
        // Without the metadata flag the additional metadata is left null even though "m2" was
        // stored.
        assertNull(latest.getAdditionalMetaData());
        assertNotNull(latest.getCreatedAt());
        assertEquals("one", read(vdocs.getObjectInfoWithContent("r.txt", first).getContentStream()));
        assertEquals("m1", vdocs.getObjectInfoWithContent("r.txt", first, true).getAdditionalMetaData());
        assertEquals("m2", vdocs.getObjectInfo("r.txt", true).getAdditionalMetaData());
        // The first version keeps its own length of 3 bytes for "one".
        assertEquals(Long.valueOf(3L), vdocs.getObjectInfo("r.txt", first).getContentLength());

        assertTrue(vdocs.doesObjectExists("r.txt") && vdocs.doesObjectExists("r.txt", first));
        assertNull(vdocs.getObjectInfo("missing"));
        // An unknown version id gives null, not an exception.
        assertNull(vdocs.getObjectInfoWithContent("r.txt", "no-such-version"));
        assertFalse(vdocs.doesObjectExists("missing"));
        assertThrows(IllegalArgumentException.class, () -> vdocs.doesObjectExists(""));
    }

    @Test
    public void listObjectsByPrefix() throws Exception {
        write(docs, "logs/2", "b", config().setMetaData("m2"));
        write(docs, "logs/1", "a", config());
        write(docs, "other", "c", config());

        List<ObjectInfo> logs = docs.getMultiObjectsInfo("logs/", true);
        // The listing is sorted by key: "logs/2" was written first but comes second, and "other"
        // is outside the prefix.
        assertEquals(List.of("logs/1", "logs/2"), keys(logs));
        assertEquals("m2", logs.get(1).getAdditionalMetaData());
        // Without the flag the listing leaves metadata null.
        assertNull(docs.getMultiObjectsInfo("logs/").get(1).getAdditionalMetaData());
        // The returned list cannot be modified.
        assertThrows(UnsupportedOperationException.class, () -> logs.remove(0));
        // A blank prefix is refused rather than listing everything.
        assertThrows(IllegalArgumentException.class, () -> docs.getMultiObjectsInfo(" "));
    }

    @Test
    public void objectVersions() throws Exception {
        write(vdocs, "v.txt", "1", config());
        write(vdocs, "v.txt", "22", config());
        write(vdocs, "v.txt", "333", config());

        ObjectInfo info = vdocs.getObjectInfo("v.txt");
        assertEquals(3, info.getNumberOfVersions());
        List<VersionInfo> versions = new ArrayList<>();
        info.getAllVersionsInfo().forEachRemaining(versions::add);
        // Versions come newest first, with lengths 3, 2 and 1 for "333", "22" and "1".
        assertEquals(List.of(3L, 2L, 1L), versions.stream().map(VersionInfo::getContentLength).collect(Collectors.toList()));
        assertEquals(1, versions.stream().filter(VersionInfo::isLatest).count());
        // Exactly one version is marked latest, and it is the first and matches the current
        // version id.
        assertTrue(versions.get(0).isLatest());
        assertEquals(info.getCurrentVersionId(), versions.get(0).getVersionId());
        assertNotNull(versions.get(2).getLastModifiedDate());
        assertEquals("1", read(vdocs.getObjectInfoWithContent("v.txt", versions.get(2).getVersionId()).getContentStream()));
    }

    @Test
    public void objectExpirySetAndReset() throws Exception {
        // The TTL here is one second.
        write(docs, "ttl-at-create", "x", config().setTTL(1L));
        write(docs, "ttl-updated", "x", config());
        write(docs, "ttl-reset", "x", config());
        docs.updateObjectTTL("ttl-updated", 1L);
        docs.updateObjectTTL("ttl-reset", 1L);
        // Resetting removes the expiry that was just set, so "ttl-reset" outlives the others.
        docs.resetObjectTTL("ttl-reset");
        assertTrue(docs.doesObjectExists("ttl-at-create") && docs.doesObjectExists("ttl-updated"));

        // Sleeping 1200 ms passes the one-second TTL with margin.
        Thread.sleep(1200L);
        assertNull(docs.getObjectInfo("ttl-at-create"));
        assertNull(docs.getObjectInfoWithContent("ttl-updated"));
        assertFalse(docs.doesObjectExists("ttl-updated"));
        // The prefix listing leaves out expired objects, so only "ttl-reset" remains.
        assertEquals(List.of("ttl-reset"), keys(docs.getMultiObjectsInfo("ttl-")));
    }

    @Test
    public void copyAndDuplicate() throws Exception {
        write(docs, "src", "payload", config());
        // Without a target key the copy keeps the source key.
        docs.copyObject("src", vdocs);
        docs.copyObject("src", vdocs, "dst");
        docs.duplicateObject("src", "src-copy");
        assertEquals("payload", read(vdocs.getObjectInfoWithContent("src").getContentStream()));
        assertEquals("payload", read(vdocs.getObjectInfoWithContent("dst").getContentStream()));
        assertEquals("payload", read(docs.getObjectInfoWithContent("src-copy").getContentStream()));

        // A null new key in a versioned bucket duplicates the object onto itself, which adds a
        // second version.
        vdocs.duplicateObject("dst", null);
        assertEquals(2, vdocs.getObjectInfo("dst").getNumberOfVersions());
        // The same call on an unversioned bucket is refused, as it would target the same key.
        assertThrows(IllegalArgumentException.class, () -> docs.duplicateObject("src", null));
    }

    @Test
    public void trashByKeyVersionAndPrefix() throws Exception {
        write(docs, "gone", "x", config());
        write(docs, "tmp/1", "x", config());
        write(docs, "tmp/2", "x", config());
        write(vdocs, "k", "old", config());
        String old = vdocs.getObjectInfo("k").getCurrentVersionId();
        write(vdocs, "k", "new", config());

        docs.trashObject("gone");
        assertNull(docs.getObjectInfo("gone"));
        assertFalse(docs.doesObjectExists("gone"));
        docs.trashMultiObjects("tmp/");
        // Trashing by prefix removes both "tmp/" objects.
        assertTrue(docs.getMultiObjectsInfo("tmp/").isEmpty());

        // Trashing one version leaves the object and its other versions in place.
        vdocs.trashObject("k", old);
        assertFalse(vdocs.doesObjectExists("k", old));
        Iterator<VersionInfo> left = vdocs.getObjectInfo("k").getAllVersionsInfo();
        // Only the newer version is left, and it is the latest.
        assertTrue(left.next().isLatest() && !left.hasNext());
        assertEquals("new", read(vdocs.getObjectInfoWithContent("k").getContentStream()));
    }
}
