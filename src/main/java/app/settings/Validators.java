/*
 * Static checks for empty text and for email and phone formats using Android's Patterns.
 */
package app.settings;

import android.util.Patterns;

/**
 * Having no constants, the enum has no instances and serves only its static methods.
 */
public enum Validators {
    ;

    public static boolean isNullOrEmpty(String text)
    {
        return text == null || "".equals(text);
    }

    public static boolean isNotEmpty(String text)
    {
        return text != null && !"".equals(text);
    }

    public static boolean isValidEmail(CharSequence target)
    {
        // Blank text is rejected first. The pattern then matches the untrimmed text, so
        // surrounding spaces fail. target must be non-null.
        return !target.toString().trim().equals("") && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidPhone(CharSequence phone)
    {
        return !phone.toString().trim().equals("") && Patterns.PHONE.matcher(phone).matches();
    }
}
