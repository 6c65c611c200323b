package com.pelderio.stamp;

import android.app.Application;

import java.io.File;

import o6.b_2;

import t6.c_2;
import t6.d_2;
import t6.e_2;

import u6.g_2;

import y6.a_2;

/**
 * Holds the process-wide instance and sets up the image loader once, at app start.
 */
public class StampApplication extends Application {

    private static StampApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Disk cache lives under internal files storage, not cacheDir, so the system will not
        // evict it on low storage.
        File cacheDir = new File(getFilesDir().getAbsolutePath() + "/image_cache/");
        e_2 config = new e_2.b_2(this)
                .x(480, 800, null)
                .B(3)
                .C(3)
                .A(g_2.FIFO)
                .v()
                .w(new b_2(cacheDir))
                .y(new a_2(this))
                .u(c_2.t())
                .t();

        // Guards against configuring the shared loader twice, since the singleton can already be
        // set up.
        if(!d_2.g().i()) {
            d_2.g().h(config);
        }
    }
}
