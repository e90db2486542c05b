/*
 * Exercises containers, which collect named elements written through output streams and are later
 * merged into one object. The test writes, refuses a duplicate, replaces and deletes elements,
 * then fetches the container by version with its elements and metadata. It merges the remaining
 * elements in name order into an object, with and without overwrite. Finally it deletes the
 * container.
 */
package com.zoho.commons.file.stratus;

import static com.zoho.commons.file.stratus.StratusTestSupport.read;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zoho.commons.file.stratus.config.ContainerCreateConfig;
import com.zoho.commons.file.stratus.config.ContainerFetchConfig;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/** Containers and elements, merged into an object. */
public class StratusContainerTest {

    @Before
    public void setUp() {
        StratusTestSupport.setUp();
    }

    /**
     * Closing the stream through try-with-resources ends each element write before the next
     * container call runs.
     */
    private static void write(OutputStream out, String content) throws Exception {
        try (OutputStream stream = out) {
            stream.write(content.getBytes(UTF_8));
        }
    }

    @Test
    public void containersAndElementsMergedIntoAnObject() throws Exception {
        StratusAccessApi.createBucket("uploads", false, false);
        Bucket bucket = StratusAccessApi.getBucket("uploads");
        // The container keeps its metadata, and the one-hour TTL is given in seconds.
        Container created = bucket.createContainer("upload-1", ContainerCreateConfig.newInstance().addMetaData("file", "a.bin").setTTL(3600L));
        assertNotNull(created.getVersion());
        assertEquals("a.bin", created.getMetaData().getString("file"));

        write(created.putElement("part-0"), "zz");
        write(created.putElement("part-1"), "ab");
        write(created.putElement("part-2"), "cd");
        // A second putElement on an existing name fails with ELEMENT_ALREADY_EXISTS;
        // replaceElement is the way to overwrite.
        ZOSException exists = assertThrows(ZOSException.class, () -> write(created.putElement("part-1"), "xx"));
        assertEquals(ZOSException.ErrorCode.ELEMENT_ALREADY_EXISTS, exists.getErrorCode());
        write(created.replaceElement("part-2"), "CD");
        created.deleteElement("part-0");
        assertEquals("ab", read(created.getElement("part-1").getElementContent()));
        // A deleted element reads as null rather than throwing.
        assertNull(created.getElement("part-0"));

        Container fetched = bucket.getContainer("upload-1", ContainerFetchConfig.newInstance().setVersion(created.getVersion()).fetchElements().retrieveMeta());
        List<Element> elements = fetched.getElements();
        // After part-0 is deleted, only part-1 and part-2 remain, listed in name order.
        assertEquals(List.of("part-1", "part-2"), elements.stream().map(Element::getElementName).collect(Collectors.toList()));
        assertEquals("CD", read(fetched.getElement("part-2").getElementContent()));
        assertNull(fetched.getElement("part-9"));
        assertEquals("a.bin", fetched.getMetaData().getString("file"));

        // The merge joins "ab" from part-1 with "CD" from part-2, giving "abCD".
        assertEquals("abCD", read(fetched.mergeElements("a.bin").getContentStream()));
        // The first merge created the object "a.bin", so merging again without overwrite is
        // refused.
        assertThrows(ZOSException.class, () -> fetched.mergeElements("a.bin"));
        // With overwrite set, the merge succeeds again, and its length is 2 + 2 = 4 bytes.
        assertEquals(Long.valueOf(4L), fetched.mergeElements("a.bin", true).getContentLength());

        bucket.deleteContainer(fetched);
        ZOSException missing = assertThrows(ZOSException.class, () -> bucket.getContainer("upload-1", ContainerFetchConfig.newInstance()));
        // Once deleted, fetching the container fails with CONTAINER_NOT_FOUND rather than
        // returning null.
        assertEquals(ZOSException.ErrorCode.CONTAINER_NOT_FOUND, missing.getErrorCode());
    }
}
