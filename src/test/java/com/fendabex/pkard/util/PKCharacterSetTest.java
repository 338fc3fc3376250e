/*
 * Tests character sets built from a string or by adding characters, their use in string search,
 * and copies of inverted sets.
 */
package com.fendabex.pkard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PKCharacterSetTest {
    @Test
    public void setsFromStringsAddedCharactersAndInvertedCopies() {
        PKCharacterSet separators = PKCharacterSet.characterSetWithCharactersInString(";,.");
        // The comma at index 3 is the first separator in abc,def.
        assertEquals(3, new PKString("abc,def").rangeOfCharacterFromSet(separators).location);
        PKCharacterSet added = new PKCharacterSet();
        added.addCharactersInString("xyz");
        assertEquals(1, new PKString("ay").rangeOfCharacterFromSet(added).location);
        // The copy of the inverted separators lacks the comma but holds letters; inverting it
        // again brings the comma back.
        PKCharacterSet copy = new PKCharacterSet(separators.invertedSet());
        assertFalse(copy.isCharInSet(','));
        assertTrue(copy.isCharInSet('a'));
        assertTrue(copy.invertedSet().isCharInSet(','));
    }
}
