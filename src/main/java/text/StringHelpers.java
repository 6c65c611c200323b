/*
 * Static entry points for string search, splitting, substring, comparison, replacement, trimming,
 * number parsing and appending. Every method passes its arguments unchanged, in the same order, to
 * one of StringSearch, StringOperations, NumberParsing or AppendHelpers and returns that result,
 * so behaviour on out-of-range indexes, missing delimiters or null input is decided there. The
 * class extends StringHelpersBase and holds no state of its own.
 */
package text;

import kotlin.jvm.functions.Function1;

import java.io.IOException;
import java.util.List;

public final class StringHelpers extends StringHelpersBase {
    /**
     * The trailing mask and marker arguments are forwarded as given on this and the other methods
     * that take them; this class never reads them.
     */
    public static int indexOfChar(CharSequence text, char c, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringSearch.indexOfChar(text, c, startIndex, ignoreCase, mask, marker);
    }

    public static int indexOfString(CharSequence text, String target, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringSearch.indexOfString(text, target, startIndex, ignoreCase, mask, marker);
    }

    public static int lastIndexOfString(CharSequence text, String target, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringSearch.lastIndexOfString(text, target, startIndex, ignoreCase, mask, marker);
    }

    /**
     * Returns a raw List, so callers cast elements themselves; limit is forwarded untouched.
     */
    public static List splitByStrings(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringSearch.splitByStrings(text, delimiters, ignoreCase, limit, mask, marker);
    }

    /**
     * The substring methods below share one shape: text, a char or string delimiter, a fallback
     * string, then mask and marker, all forwarded as they are.
     */
    public static String substringAfterLastChar(String text, char delimiter, String fallback, int mask, Object marker) {
        return StringSearch.substringAfterLastChar(text, delimiter, fallback, mask, marker);
    }

    public static String substringAfterLastString(String text, String delimiter, String fallback, int mask, Object marker) {
        return StringSearch.substringAfterLastString(text, delimiter, fallback, mask, marker);
    }

    public static String substringBeforeChar(String text, char delimiter, String fallback, int mask, Object marker) {
        return StringSearch.substringBeforeChar(text, delimiter, fallback, mask, marker);
    }

    public static String substringAfterChar(String text, char delimiter, String fallback, int mask, Object marker) {
        return StringSearch.substringAfterChar(text, delimiter, fallback, mask, marker);
    }

    public static String substringAfterString(String text, String delimiter, String fallback, int mask, Object marker) {
        return StringSearch.substringAfterString(text, delimiter, fallback, mask, marker);
    }

    /**
     * Any IOException from the Appendable propagates, since the call is not wrapped; transform is
     * a Kotlin Function1 passed through as is.
     */
    public static void appendElement(Appendable appendable, Object element, Function1 transform) throws IOException {
        AppendHelpers.appendElement(appendable, element, transform);
    }

    /**
     * Returns a CharSequence, not a String, so callers needing a String must convert it.
     */
    public static CharSequence trim(CharSequence text) {
        return StringSearch.trim(text);
    }

    public static Integer toIntOrNull(String text) {
        return NumberParsing.toIntOrNull(text);
    }

    public static Long toLongOrNull(String text) {
        return NumberParsing.toLongOrNull(text);
    }

    /**
     * startsWithDefault forwards to StringOperations with mask and marker, while startsWith below
     * takes only text, prefix and ignoreCase and calls a separate method there.
     */
    public static boolean startsWithDefault(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringOperations.startsWithDefault(text, prefix, ignoreCase, mask, marker);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringOperations.startsWith(text, prefix, ignoreCase);
    }

    public static boolean isBlank(CharSequence text) {
        return StringOperations.isBlank(text);
    }

    public static String replaceCharOf(String text, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        return StringOperations.replaceCharOf(text, oldChar, newChar, ignoreCase, mask, marker);
    }

    public static String replaceStringOf(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringOperations.replaceStringOf(text, oldValue, newValue, ignoreCase, mask, marker);
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase, int mask, Object marker) {
        return StringOperations.endsWith(text, suffix, ignoreCase, mask, marker);
    }

    /**
     * contains is routed to StringSearch rather than StringOperations, unlike the other comparison
     * methods near it.
     */
    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return StringSearch.contains(text, other, ignoreCase, mask, marker);
    }
}
