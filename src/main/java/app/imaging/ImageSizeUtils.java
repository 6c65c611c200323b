/*
 * Works out how far to shrink an image for decoding and display. calculateTargetSize picks the box
 * to fit, calculateInSampleSize turns source and target sizes into an integer sample divisor, and
 * calculateScale gives the remaining float factor. Both sample-size methods measure against
 * maxBitmapSize, a cap read once from OpenGL when the class loads.
 */
package app.imaging;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class ImageSizeUtils {

    /**
     * Square cap on decoded bitmap sides. Width and height always hold the same value, set once in
     * the static block.
     */
    private static ImageSize maxBitmapSize;

    // Largest texture size reported by OpenGL, but never below 2048
    static {
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        int width = Math.max(maxTextureSize[0], 2048);
        int height = Math.max(maxTextureSize[0], 2048);
        maxBitmapSize = new ImageSize(width, height);
    }

    /**
     * FIT_INSIDE keeps doubling while either half-side still exceeds the target, and CROP only
     * while both do. For example, 4000x3000 into 500x500 gives 4 in both modes with power-of-2.
     * Without it, the ratios are 8 and 6, so FIT_INSIDE takes the max (8) and CROP the min (6).
     * The result then passes through findSampleSize, which may raise it so the decode fits
     * maxBitmapSize.
     */
    public static int calculateInSampleSize(ImageSize srcSize,
                                            ImageSize targetSize,
                                            ViewScaleType scaleType,
                                            boolean powerOf2Scale) {
        int width = srcSize.getWidth();
        int height = srcSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        int scale = 1;
        switch (scaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    final int halfWidth = width / 2;
                    final int halfHeight = height / 2;
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    // Integer division by the target sides, so a zero target width or height
                    // throws ArithmeticException here and in the CROP branch below.
                    scale = Math.max(width / targetWidth, height / targetHeight);
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = width / 2;
                    final int halfHeight = height / 2;
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    // A source smaller than the target makes a ratio 0, which is lifted to 1
                    // before the final check.
                    scale = Math.min(width / targetWidth, height / targetHeight);
                }
                break;
        }
        //noinspection SuspiciousNameCombination
        return findSampleSize(width, height, scale >= 1 ? scale : 1, powerOf2Scale);
    }

    /**
     * The side with the larger ratio (FIT_INSIDE) or smaller ratio (CROP) stays at the target, and
     * the other is recomputed to keep aspect. For example, 1000x500 into 200x200 with FIT_INSIDE
     * has ratios 5 and 2.5, so the box becomes 200x100 and 200/1000 = 0.2 is returned.
     */
    public static float calculateScale(ImageSize srcSize,
                                       ImageSize targetSize,
                                       ViewScaleType scaleType,
                                       boolean allowUpscale) {

        int width = srcSize.getWidth();
        int height = srcSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        final float widthScale = (float) width / targetWidth;
        final float heightScale = (float) height / targetHeight;

        boolean targetSizeFits = (scaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) ||
                (scaleType == ViewScaleType.CROP && widthScale < heightScale);

        if (targetSizeFits) {
            targetHeight = (int) (height / widthScale);
        } else {
            targetWidth = (int) (width / heightScale);
        }

        // Without upscaling, a factor is returned only when both recomputed sides are below the
        // source. With upscaling, both sides must differ from the source; otherwise the result is
        // 1.
        if ((!allowUpscale && targetWidth < width && targetHeight < height) ||
                (allowUpscale && (targetWidth != width && targetHeight != height))) {
            float scale = (float) targetWidth / width;
            return scale;
        } else {
            return 1;
        }
    }

    /** @noinspection SuspiciousNameCombination*/
    public static int calculateMaxSampleSize(ImageSize srcSize) {
        // Rounds up per side and is not forced to a power of two. For example, 5000x1000 against a
        // 2048 cap gives ceil(2.44)=3 and ceil(0.49)=1, so 3.
        int width = srcSize.getWidth();
        int height = srcSize.getHeight();
        int targetWidth = maxBitmapSize.getWidth();
        int targetHeight = maxBitmapSize.getHeight();

        int widthScale = (int) Math.ceil((float) width / targetWidth);
        int heightScale = (int) Math.ceil((float) height / targetHeight);


        return Math.max(widthScale, heightScale);
    }

    /**
     * Raises scale, by doubling or by one, until both sides divided by it fit maxBitmapSize. The
     * caller passes at least 1, since dividing by 0 would throw. For example, 5000x1000 starting
     * at 1 with a 2048 cap ends at 4 by doubling (5000, 2500, 1250) and at 3 by stepping.
     */
    private static int findSampleSize(int width, int height, int scale, boolean powerOf2Scale) {
        int targetWidth = maxBitmapSize.getWidth();
        int targetHeight = maxBitmapSize.getHeight();

        while (true) {
            if ((width / scale) <= targetWidth && (height / scale) <= targetHeight) {
                break;
            }
            if (powerOf2Scale) {
                scale *= 2;
            } else {
                scale++;
            }
        }
        return scale;
    }

    /**
     * A view side of zero or less falls back to maxSize; otherwise the smaller of the two is used.
     * For example, a 0x300 view with an 800x600 maximum gives 800x300.
     */
    public static ImageSize calculateTargetSize(ImageAware originalSize, ImageSize maxSize) {
        int originalWidth = originalSize.getWidth();
        int originalHeight = originalSize.getHeight();
        int maxWidth = maxSize.getWidth();
        int maxHeight = maxSize.getHeight();

        int targetWidth, targetHeight;
        if (originalWidth <= 0) {
            targetWidth = maxWidth;
        } else {
            targetWidth = Math.min(originalWidth, maxWidth);
        }
        if (originalHeight <= 0) {
            targetHeight = maxHeight;
        } else {
            targetHeight = Math.min(originalHeight, maxHeight);
        }
        return new ImageSize(targetWidth, targetHeight);
    }
}
