package com.pelderio.stamp;

import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampApplicationTest {
    @Test
    public void onCreateSetsUpTheSharedImageLoader() {
        // Robolectric creates the manifest's application (StampApplication) and calls onCreate before the test
        assertTrue(ImageLoader.getInstance().isInited());
        // The disk cache must sit in a directory named image_cache.
        assertTrue(ImageLoader.getInstance().getDiskCache().getDirectory().getPath().endsWith("image_cache"));
    }
}
