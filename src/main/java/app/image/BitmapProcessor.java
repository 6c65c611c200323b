package app.image;

import android.graphics.Bitmap;

/**
 * Processes a bitmap and returns the result.
 */
public interface BitmapProcessor {
	/** Processes necessary bitmap */
	Bitmap process(Bitmap bitmap);
}
