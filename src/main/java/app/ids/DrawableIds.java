/*
 * Holds two fixed integer identifiers as public static final constants.
 */
package app.ids;

public final class DrawableIds {
    public static final int firstDrawable = 2131165295;

    public static final int secondDrawable = 2131165296;
}
