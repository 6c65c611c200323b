package themeres;

/**
 * The theme attributes read by app.theme.ContextThemeHelper, from Material Components.
 */
public final class ThemeAttrs {
    /**
     * These are attribute ids resolved from Material Components' R class, not values.
     */
    public static final int theme = com.google.android.material.R.attr.theme;
    public static final int themeOverlay = com.google.android.material.R.attr.materialThemeOverlay;
}
