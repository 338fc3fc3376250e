/*
 * Tests the byte buffer's growth past its capacity, its read position and logical start, and the
 * copy, hash, file and base64 operations that must respect them.
 */
package com.fendabex.pkard.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

public class PKBufferTest {
    @Test
    public void setLengthAndSeekPastCapacityEnlargeTheArray() throws Exception {
        PKBuffer buf = new PKBuffer(16);
        buf.put((byte) 7);
        buf.setLength(20);
        // A length past the 16-byte capacity grows the array rather than failing.
        assertEquals(20, buf.copyData().length);
        PKBuffer seeked = new PKBuffer(16);
        seeked.put((byte) 7);
        seeked.seek(20);
        // Seeking past capacity must not throw, and the length stays at the one byte put.
        assertEquals(0, seeked.getItemAtIndex(0));
        assertEquals(1, seeked.length());
    }

    @Test
    public void afterAGetReadsStartAtTheGetPosition() throws Exception {
        PKBuffer buf = new PKBuffer(new byte[] {1, 2, 4, 8, 16});
        assertEquals(1, buf.get());
        // After one get the checksum is 2^4^8 = 14; the byte already read and the final 16 are
        // left out.
        assertEquals(2 ^ 4 ^ 8, buf.lrc());
        assertArrayEquals(new byte[] {2, 4, 8, 16}, buf.readfrom());
        assertArrayEquals(new byte[] {2, 4, 8, 16}, buf.copyData());
        PKBuffer dest = new PKBuffer();
        // A limit of 10 copies only the 4 bytes left after the read position.
        dest.copyIn(buf, 10);
        assertArrayEquals(new byte[] {2, 4, 8, 16}, dest.copyData());
        dest.copyIn(buf, 10, true);
        assertArrayEquals(new byte[] {2, 4, 8, 16, 2, 4, 8, 16}, dest.copyData());
    }

    @Test
    public void copyInKeepsTheWritePositionAtTheEndOfTheData() throws Exception {
        PKBuffer buf = new PKBuffer("ab");
        PKBuffer source = new PKBuffer("xcd");
        // Adjusting by 1 skips the x, so the two bytes copied are c and d.
        source.adjust(1);
        buf.copyIn(source, 2, false);
        assertEquals("abcd", buf.toString());
        // The one-argument copy replaces the content, and the append then lands after the copied
        // bytes.
        buf.copyIn(new PKBuffer("xyz"));
        buf.append("!".getBytes());
        assertEquals("xyz!", buf.toString());
        buf.copyIn("hello");
        buf.append("?".getBytes());
        assertEquals("hello?", buf.toString());
    }

    @Test
    public void hashFileAndTextCoverOnlyTheDataFromTheLogicalStart() throws Exception {
        PKBuffer buf = new PKBuffer();
        buf.append("xxhello".getBytes());
        // Adjusting by 2 moves the logical start past xx, so the hash, the file, toString and
        // base64 all cover only hello.
        buf.adjust(2);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("hello".getBytes()), buf.SHA256Hash().copyData());
        File file = File.createTempFile("pkbuffer", ".bin");
        file.deleteOnExit();
        buf.writeToFile(file);
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
        assertEquals("hello", buf.toString());
        assertEquals("aGVsbG8=", buf.base64Encoded());
        PKBuffer encoded = new PKBuffer("xxaGVsbG8=");
        encoded.adjust(2);
        assertEquals("hello", encoded.base64Decoded().toString());
    }
}
