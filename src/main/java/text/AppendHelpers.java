package text;

import kotlin.jvm.functions.Function1;

import java.io.IOException;

/**
 * Appends one element as Kotlin's Appendable.appendElement does: through the transform when one
 * is given, else as text, a Character or its toString().
 */
public final class AppendHelpers {

    @SuppressWarnings("unchecked")
    public static void appendElement(Appendable appendable, Object element, Function1 transform) throws IOException {
        // A transform wins over every other branch. Its result must be a CharSequence, or the cast
        // throws ClassCastException.
        if (transform != null) {
            appendable.append((CharSequence) transform.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            // A null element goes through append(CharSequence), which writes the text "null".
            appendable.append((CharSequence) element);
        } else if (element instanceof Character) {
            // Unboxes to append(char), so 'a' adds one character rather than a string form.
            appendable.append((Character) element);
        } else {
            appendable.append(element.toString());
        }
    }
}
