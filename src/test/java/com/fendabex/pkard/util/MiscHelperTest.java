/*
 * Tests file, text and small value helpers: reading and saving streams that arrive in small
 * pieces, setting values in nested maps by path, HTML escaping, color packing, range comparison
 * and attachment names. trickle() feeds both the reading and saving helpers, so each must keep
 * reading to the stream's end.
 */
package com.fendabex.pkard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MiscHelperTest {
    /** A stream that, like a network or compressed asset stream, gives a few bytes a read and tells of none ahead. */
    private static InputStream trickle(String text) {
        return new ByteArrayInputStream(text.getBytes()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Capping each read at 16 bytes forces the helpers to loop, since the test JSON is
                // longer.
                return super.read(b, off, Math.min(len, 16));
            }

            @Override
            public synchronized int available() {
                // Reporting 0 bytes ahead means the helpers cannot use available() to size the
                // data.
                return 0;
            }
        };
    }

    @Test
    public void readsAndSavesAStreamToItsEnd() throws Exception {
        String json = "{\"TreeArray\": [{\"title\": \"Campus\", \"URLs\": []}]}";
        JSONObject sites = MiscHelper.getJSONOBjectFromInputStream(trickle(json));
        assertEquals("Campus", sites.getJSONArray("TreeArray").getJSONObject(0).getString("title"));

        // The downloads folder is created first so the save has somewhere to write.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        File saved = MiscHelper.saveDataTo(trickle(json), "sites.json", Environment.DIRECTORY_DOWNLOADS, false);
        assertEquals(json, new String(Files.readAllBytes(saved.toPath())));

        PKBuffer appended = new PKBuffer();
        appended.append(json.getBytes(), 0, json.length());
        File written = new File(saved.getParentFile(), "appended.json");
        assertTrue(MiscHelper.createFileAtPath(written, appended));
        assertEquals(json, new String(Files.readAllBytes(written.toPath())));
    }

    @Test
    public void setsAValueUnderItsParentAtAnyPath() {
        HashMap<String, Object> root = new HashMap<>();
        HashMap<String, Object> child = new HashMap<>();
        root.put("A", child);
        assertTrue(MiscHelper.setObjectForPath(root, "top", "T"));
        // The "|" steps into the existing child map, so B lands there and the root keeps only A
        // and T.
        assertTrue(MiscHelper.setObjectForPath(root, "new", "A|B"));
        assertEquals("top", root.get("T"));
        assertEquals("new", MiscHelper.getObjectForPath(root, "A|B"));
        assertEquals(2, root.size());
    }

    @Test
    public void escapesTextKeepingNonAsciiAndHeaderWithoutBody() throws Exception {
        // A bare & is escaped but an existing &amp; stays as is, and é passes through unchanged.
        assertEquals("caf\u00e9 &lt;b&gt; &amp; &amp;", MiscHelper.addPercentEscapes("caf\u00e9 <b> & &amp;"));
        assertEquals("To: caf\u00e9 &amp; co",
                MiscHelper.addPercentEscapesHeaderOnly(new PKBuffer("To: caf\u00e9 & co")).toString());
    }

    @Test
    public void colorsRangesAndAttachmentNames() {
        // Alpha 0x80 goes into the top byte above red, green and blue, giving 0x80123456.
        assertEquals(0x80123456, MiscHelper.parseColor(0x12, 0x34, 0x56, 0x80));
        // Only the first two bytes are compared, so the differing third byte does not count.
        assertTrue(MiscHelper.equals(new byte[] {1, 2, 3}, 0, new byte[] {1, 2, 4}, 0, 2));
        WebResourceResponse r = new WebResourceResponse("application/pdf", null, 200, "OK",
                Collections.singletonMap("Content-Disposition", "attachment; filename=syllabus.pdf"), null);
        // The name comes from the filename parameter of the Content-Disposition header.
        assertEquals("syllabus.pdf", MiscHelper.getAttachmentFileNameFromWebResourceResponse(r));
    }
}
