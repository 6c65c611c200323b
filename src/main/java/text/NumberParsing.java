package text;

import kotlin.text.StringsKt;

/**
 * Decimal parsing that returns null instead of throwing, from Kotlin's kotlin.text.StringsKt.
 */
public final class NumberParsing {

    /**
     * Out-of-range or non-numeric text gives null, e.g. "2147483648" or "12a".
     */
    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }

    public static Long toLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
