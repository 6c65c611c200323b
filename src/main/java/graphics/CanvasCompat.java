package graphics;

import android.graphics.Canvas;
import android.os.Build;

public class CanvasCompat {
    public static int saveLayerAlpha(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        // Only above API 21 is the overload without flags called; API 21 itself still passes save
        // flags.
        if (Build.VERSION.SDK_INT > 21) {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        }

        // Older platforms take explicit save flags; 31 saves the whole canvas state
        final int saveFlags = 31;

        return canvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags);
    }
}
