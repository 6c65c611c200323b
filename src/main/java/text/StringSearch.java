package text;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Searching and slicing from Kotlin's kotlin.text.StringsKt. The (mask, marker) pair works as in a
 * Kotlin default-argument bridge: bit n of mask set means the n-th argument after the text takes
 * its default value instead of the one passed; marker is unused.
 */
public final class StringSearch {

    /**
     * The bit value is 1 shifted by the argument's position after the text: the first argument
     * after the text is bit 1, the second bit 2, the third bit 4.
     */
    private static boolean isDefault(int mask, int bit) {
        return (mask & bit) != 0;
    }

    /** Defaults: startIndex 0, ignoreCase false. */
    public static int indexOfChar(CharSequence text, char c, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // With mask 6, both startIndex and ignoreCase are dropped: indexOfChar("aA", 'A', 1, true,
        // 6, null) searches from 0 case-sensitively and returns 1.
        return StringsKt.indexOf(text, c, isDefault(mask, 2) ? 0 : startIndex, !isDefault(mask, 4) && ignoreCase);
    }

    /** Defaults: startIndex 0, ignoreCase false. */
    public static int indexOfString(CharSequence text, String target, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.indexOf(text, target, isDefault(mask, 2) ? 0 : startIndex, !isDefault(mask, 4) && ignoreCase);
    }

    /** Defaults: startIndex the last index of text, ignoreCase false. */
    public static int lastIndexOfString(CharSequence text, String target, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // The default start is text.length() - 1, so for empty text the search starts at -1.
        return StringsKt.lastIndexOf(text, target, isDefault(mask, 2) ? text.length() - 1 : startIndex, !isDefault(mask, 4) && ignoreCase);
    }

    /** Defaults: ignoreCase false, limit 0 (no limit). */
    public static List<String> splitByStrings(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        // A negative limit passed with bit 4 clear makes Kotlin's split throw
        // IllegalArgumentException.
        return StringsKt.split(text, delimiters, !isDefault(mask, 2) && ignoreCase, isDefault(mask, 4) ? 0 : limit);
    }

    /**
     * Kotlin's substringAfterLast. Default fallback, returned when the delimiter is missing: text
     * itself.
     */
    public static String substringAfterLastChar(String text, char delimiter, String fallback, int mask, Object marker) {
        // Kotlin's substringAfterLast("a.b.c", '.') gives "c". The fallback is returned only when
        // the delimiter is absent.
        return StringsKt.substringAfterLast(text, delimiter, isDefault(mask, 2) ? text : fallback);
    }

    /** As substringAfterLastChar, with a String delimiter. */
    public static String substringAfterLastString(String text, String delimiter, String fallback, int mask, Object marker) {
        return StringsKt.substringAfterLast(text, delimiter, isDefault(mask, 2) ? text : fallback);
    }

    /** Default fallback: text itself. */
    public static String substringBeforeChar(String text, char delimiter, String fallback, int mask, Object marker) {
        // Cuts at the first delimiter: "a.b.c" gives "a".
        return StringsKt.substringBefore(text, delimiter, isDefault(mask, 2) ? text : fallback);
    }

    /** Default fallback: text itself. */
    public static String substringAfterChar(String text, char delimiter, String fallback, int mask, Object marker) {
        // Cuts after the first delimiter: "a.b.c" gives "b.c".
        return StringsKt.substringAfter(text, delimiter, isDefault(mask, 2) ? text : fallback);
    }

    /** Default fallback: text itself. */
    public static String substringAfterString(String text, String delimiter, String fallback, int mask, Object marker) {
        return StringsKt.substringAfter(text, delimiter, isDefault(mask, 2) ? text : fallback);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** Default: ignoreCase false. */
    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.contains(text, other, !isDefault(mask, 2) && ignoreCase);
    }
}
