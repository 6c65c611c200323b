/*
 * Exposes one view id resource as a constant set at class load.
 */
package resource;

import com.pelderio.stamp.R;

public final class ViewIds {

    public static final int viewId;

    static {
        viewId = R.id.tag_tooltipPlus;
    }
}
