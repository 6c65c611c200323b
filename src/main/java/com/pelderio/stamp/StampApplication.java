/*
 * Sets up the process-wide Universal Image Loader once when the app process starts, and keeps a
 * static reference to the Application. Activities such as VerifyActivity then load images through
 * ImageLoader.getInstance() with this configuration.
 */
package com.pelderio.stamp;

import android.app.Application;

import java.io.File;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class StampApplication extends Application {

    /**
     * Assigned in onCreate, which runs before any activity in the process is created.
     */
    private static StampApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The disk cache sits in an image_cache folder under the app's internal files directory.
        // UnlimitedDiskCache has no size limit, so the folder grows as images are cached.
        File cacheDir = new File(getFilesDir().getAbsolutePath() + "/image_cache/");
        // Images written to disk are scaled to fit 480 by 800. Three worker threads at priority 3
        // load images first in, first out, and the memory cache keeps only one size of each image.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .imageDownloader(new BaseImageDownloader(this))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();

        // The guard keeps an existing configuration in place if the loader was already set up in
        // this process.
        if(!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(config);
        }
    }
}
