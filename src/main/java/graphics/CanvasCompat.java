package graphics;

import android.graphics.Canvas;
import android.os.Build;

public class CanvasCompat {
    public static int saveLayerAlpha(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        // Only above API 21 is the overload without flags called; API 21 itself still passes save
        // flags.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        }

        // Older platforms take explicit save flags; ALL_SAVE_FLAG saves the whole canvas state
        final int saveFlags = Canvas.ALL_SAVE_FLAG;

        return canvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags);
    }
}
