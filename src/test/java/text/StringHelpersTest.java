/*
 * Unit tests for StringHelpers, whose functions take a bit mask and a trailing null in the way
 * Kotlin's default-argument methods do. A set bit replaces the argument in that place with its
 * default, counting from value 1 for the first argument after the receiver. Most cases pass the
 * same arguments with and without a bit and check that the result changes. Further cases cover
 * delimiter fallbacks, trimming, blank checks, number parsing and appending elements.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class StringHelpersTest {

    @Test
    public void maskBitsSelectKotlinDefaults() {
        // bit 2 = startIndex default (0), bit 4 = ignoreCase default (false)
        assertEquals(1, StringHelpers.indexOfChar("abab", 'b', 2, true, 2, null));
        // With mask 0 the start index 2 is used, so the search skips the b at 1 and finds the one
        // at 3.
        assertEquals(3, StringHelpers.indexOfChar("abab", 'b', 2, false, 0, null));
        // Mask 4 drops ignoreCase to false, so "x" misses "X".
        assertEquals(-1, StringHelpers.indexOfString("aXb", "x", 0, true, 4, null));
        assertEquals(1, StringHelpers.indexOfString("aXb", "x", 0, true, 0, null));
        // lastIndexOf searches backward, and its default start is the end of the text, so the
        // passed 0 is ignored and the a at 2 is found.
        assertEquals(2, StringHelpers.lastIndexOfString("abab", "a", 0, false, 2, null));
        // Mask 6 resets both ignoreCase and the limit, and limit 0 means no limit, giving all
        // three parts; mask 0 keeps limit 2, so the rest stays joined.
        assertEquals(Arrays.asList("a", "b", "c"), StringHelpers.splitByStrings("a, b, c", new String[]{", "}, false, 2, 6, null));
        assertEquals(Arrays.asList("a", "b, c"), StringHelpers.splitByStrings("a, b, c", new String[]{", "}, false, 2, 0, null));
        assertTrue(StringHelpers.contains("Stamp", "TAM", true, 0, null));
        // Mask 2 resets ignoreCase to false, so "TAM" is not found in "Stamp".
        assertFalse(StringHelpers.contains("Stamp", "TAM", true, 2, null));
        // Only the lowercase a's are replaced once ignoreCase falls back to false.
        assertEquals("xAx", StringHelpers.replaceStringOf("aAa", "a", "x", true, 4, null));
        assertEquals("xxx", StringHelpers.replaceCharOf("aAa", 'a', 'x', true, 0, null));
        assertTrue(StringHelpers.endsWith("file.PNG", ".png", true, 0, null));
        // With ignoreCase reset, "st" does not match the capital S.
        assertFalse(StringHelpers.startsWithDefault("Stamp", "st", true, 2, null));
    }

    @Test
    public void substringsUseTheFallbackOnlyWhenTheDelimiterIsMissing() {
        // The fallback is returned only when the delimiter is missing.
        assertEquals("key", StringHelpers.substringBeforeChar("key=value", '=', "none", 0, null));
        assertEquals("value", StringHelpers.substringAfterChar("key=value", '=', "none", 0, null));
        assertEquals("none", StringHelpers.substringAfterString("key", "=", "none", 0, null));
        // Mask 2 resets the fallback to its default, the text itself.
        assertEquals("key", StringHelpers.substringAfterString("key", "=", "none", 2, null));
        assertEquals("png", StringHelpers.substringAfterLastChar("a.b.png", '.', "", 0, null));
        // With no "::" in the text, the empty fallback is returned.
        assertEquals("", StringHelpers.substringAfterLastString("abc", "::", "", 0, null));
        assertEquals("a b", StringHelpers.trim("  a b\t").toString());
        assertTrue(StringHelpers.isBlank(" \n"));
    }

    @Test
    public void numbersParseToNullOnBadInputAndElementsAppend() throws Exception {
        assertEquals(Integer.valueOf(-12), StringHelpers.toIntOrNull("-12"));
        // Trailing letters give null, not an exception.
        assertNull(StringHelpers.toIntOrNull("12a"));
        // Twenty digits exceed Long.MAX_VALUE, which has 19, so the result is null.
        assertNull(StringHelpers.toLongOrNull("99999999999999999999"));
        StringBuilder sb = new StringBuilder();
        // A char or number with no transform is appended as its text; a transform's result is
        // appended in its place.
        StringHelpers.appendElement(sb, 'c', null);
        StringHelpers.appendElement(sb, 5, null);
        StringHelpers.appendElement(sb, 5, v -> "<" + v + ">");
        assertEquals("c5<5>", sb.toString());
    }
}
