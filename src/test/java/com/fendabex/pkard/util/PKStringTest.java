/*
 * Tests HTML unescaping, literal search and replace inside a range, and copying a range of
 * characters into a byte buffer.
 */
package com.fendabex.pkard.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PKStringTest {
    @Test
    public void unescapesNamedAndNumericHtmlEscapes() {
        // Named, decimal and hex escapes are decoded; 128512 lies above 0xFFFF and becomes a
        // surrogate pair, while the bare "c;" stays.
        assertEquals("a < b AB\uD83D\uDE00 & c;",
                new PKString("a &lt; b &#65;&#x42;&#128512; &amp; c;").gtm_stringByUnescapingFromHTML());
    }

    @Test
    public void searchesAndReplacesLiterallyInsideARange() {
        // Range (1, 5) covers abcab, and the backwards search finds its last ab at index 4.
        PKRange last = PKString.rangeOfString("ab", "xabcab", PKString.PKBackwardsSearch, PKRange.PKMakeRange(1, 5));
        assertEquals(4, last.location);
        assertEquals(2, last.length);
        assertEquals(PKString.PKNotFound, PKString.rangeOfString("z", "abc", PKString.PKLiteralSearch, PKRange.PKMakeRange(1, 2)).location);

        // Only the whole " . " is replaced, so the dots inside a.b and c.d remain.
        assertEquals("a.b $ c.d", PKString.replaceOccurrencesOfString("a.b . c.d", " . ", " $ ", PKString.PKLiteralSearch, PKRange.PKMakeRange(0, 9)));
    }

    @Test
    public void copiesOnlyTheRangeIntoABuffer() throws Exception {
        PKBuffer buffer = new PKBuffer("old");
        new PKString("abcd").getCharacters(buffer, PKRange.PKMakeRange(1, 2));
        // Java's UTF-16 encoder writes a byte order mark and then big-endian units, and the buffer
        // holds exactly those six bytes for bc in place of "old".
        assertArrayEquals("bc".getBytes("UTF-16"), buffer.copyData());
    }
}
