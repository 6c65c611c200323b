package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import themeres.ThemeAttrs;

/**
 * Creates themed context for views declaration in XML layout.
 */
public class ContextThemeHelper {
    /**
     * Order matters: getThemeOverlayId reads android:theme at index 0 and ThemeAttrs.theme at
     * index 1.
     */
    private static final int[] themeAttrs = {android.R.attr.theme, ThemeAttrs.theme};
    private static final int[] styleAttrs = {ThemeAttrs.themeOverlay};

    private static int getThemeOverlayId(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, themeAttrs);
        // android:theme attribute
        int themeId = typedArray.getResourceId(0, 0);
        // second theme attribute, used as a fallback
        int themeOverlay = typedArray.getResourceId(1, 0);
        typedArray.recycle();

        // prefer android:theme, fall back to the second attribute when it is not set
        return themeId == 0 ? themeOverlay : themeId;
    }

    private static int getStyleId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Looks up ThemeAttrs.themeOverlay in the XML attributes, then in defStyleAttr, then in
        // defStyleRes; 0 means none was found.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);

        int styleId = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        return styleId;
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final int styleId = getStyleId(context, attrs, defStyleAttr, defStyleRes);
        // if context is going to be wrapped with same theme then just return it
        final boolean isSameTheme = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == styleId;
        // Wrap only when a style was found and it differs from the current wrapper's theme.
        // Otherwise the context comes back unchanged and the theme attributes are ignored too.
        boolean applyTheme = styleId != 0 && !isSameTheme;

        Context result = context;

        if (applyTheme) {
            result = new ContextThemeWrapper(context, styleId);

            // apply the theme attribute to the context
            final int themeOverlayId = getThemeOverlayId(context, attrs);
            if (themeOverlayId != 0) {
                // force=true lets the theme attribute override values the style already set.
                result.getTheme().applyStyle(themeOverlayId, true);
            }
        }

        return result;
    }
}
