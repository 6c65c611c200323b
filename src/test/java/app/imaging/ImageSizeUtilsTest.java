/*
 * Checks the sizing arithmetic of ImageSizeUtils on a 4000×3000 source and a 1000×1000 target. It
 * covers decode sample factors by scale type and power-of-two rule, the cap that keeps very large
 * sources within the bitmap limit, display scales with and without upscaling, and the clamping of
 * a requested size. Each test calls static methods only and shares just the two immutable sizes.
 */
package app.imaging;

import static com.nostra13.universalimageloader.core.assist.ViewScaleType.CROP;
import static com.nostra13.universalimageloader.core.assist.ViewScaleType.FIT_INSIDE;
import static org.junit.Assert.assertEquals;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageSizeUtilsTest {
    private final ImageSize src = new ImageSize(4000, 3000);
    private final ImageSize target = new ImageSize(1000, 1000);

    @Test
    public void sampleSizeFollowsScaleTypeAndPowerOfTwo() {
        // The side ratios are 4000/1000 = 4 and 3000/1000 = 3. With any factor allowed, FIT_INSIDE
        // takes the larger, 4, and CROP the smaller, 3, while the power-of-two answers stop at 2
        // for both.
        assertEquals(2, ImageSizeUtils.calculateInSampleSize(src, target, FIT_INSIDE, true));
        assertEquals(4, ImageSizeUtils.calculateInSampleSize(src, target, FIT_INSIDE, false));
        assertEquals(2, ImageSizeUtils.calculateInSampleSize(src, target, CROP, true));
        assertEquals(3, ImageSizeUtils.calculateInSampleSize(src, target, CROP, false));
        // a source far above the bitmap limit is sampled further down until it fits
        assertEquals(8, ImageSizeUtils.calculateInSampleSize(new ImageSize(10000, 100), new ImageSize(10000, 100), FIT_INSIDE, true));
        assertEquals(3, ImageSizeUtils.calculateMaxSampleSize(new ImageSize(5000, 3000)));
    }

    @Test
    public void scaleShrinksOnlyUnlessUpscaleIsAllowed() {
        // FIT_INSIDE shrinks by the smaller ratio, 1000/4000 = 0.25, and CROP by the larger,
        // 1000/3000. The 400×300 image would need 2.5 to fill the target, which is applied only
        // when upscaling is allowed and otherwise held at 1.
        assertEquals(0.25f, ImageSizeUtils.calculateScale(src, target, FIT_INSIDE, false), 1e-6);
        assertEquals(1f / 3, ImageSizeUtils.calculateScale(src, target, CROP, false), 1e-3);
        ImageSize small = new ImageSize(400, 300);
        assertEquals(1f, ImageSizeUtils.calculateScale(small, target, FIT_INSIDE, false), 0);
        assertEquals(2.5f, ImageSizeUtils.calculateScale(small, target, FIT_INSIDE, true), 1e-6);
    }

    @Test
    public void targetSizeIsClampedAndUnknownSidesTakeTheMax() {
        // A height of 0 means unknown and becomes the maximum, 600, and the width 3000 is clamped
        // to the maximum, 800. The second request lies inside the maximum and comes back
        // unchanged.
        ImageSize t = ImageSizeUtils.calculateTargetSize(new NonViewAware(new ImageSize(3000, 0), FIT_INSIDE), new ImageSize(800, 600));
        assertEquals(800, t.getWidth());
        assertEquals(600, t.getHeight());
        t = ImageSizeUtils.calculateTargetSize(new NonViewAware(new ImageSize(300, 200), FIT_INSIDE), new ImageSize(800, 600));
        assertEquals(300, t.getWidth());
        assertEquals(200, t.getHeight());
    }
}
