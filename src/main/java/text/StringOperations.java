package text;

import kotlin.text.StringsKt;

/**
 * Prefix, suffix, blank and replace checks from Kotlin's kotlin.text.StringsKt; mask and marker
 * work as in StringSearch.
 */
public final class StringOperations {

    /** Default: ignoreCase false. */
    public static boolean startsWithDefault(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        // Bit 2 marks ignoreCase as defaulted. With mask 2, a passed true is ignored and the match
        // is case-sensitive.
        return StringsKt.startsWith(text, prefix, (mask & 2) == 0 && ignoreCase);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** Default: ignoreCase false. */
    public static String replaceCharOf(String text, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        // ignoreCase is the third argument after the text, so bit 4 marks its default here.
        return StringsKt.replace(text, oldChar, newChar, (mask & 4) == 0 && ignoreCase);
    }

    /** Default: ignoreCase false. */
    public static String replaceStringOf(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        // Same bit 4 as replaceCharOf, because ignoreCase is again the third argument after the
        // text.
        return StringsKt.replace(text, oldValue, newValue, (mask & 4) == 0 && ignoreCase);
    }

    /** Default: ignoreCase false. */
    public static boolean endsWith(String text, String suffix, boolean ignoreCase, int mask, Object marker) {
        // Bit 2, as in startsWithDefault, because ignoreCase follows a single suffix argument.
        return StringsKt.endsWith(text, suffix, (mask & 2) == 0 && ignoreCase);
    }
}
