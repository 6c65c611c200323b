/*
 * Bound service sharing one StampSyncAdapter across the process. The first onCreate builds it
 * under a static lock, later instances reuse it, and onBind returns its sync binder.
 */
package com.pelderio.stamp.cache.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class STSyncService extends Service {

    private static final Object lock = new Object();
    private static StampSyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized(lock) {
            if(syncAdapter == null) {
                // Built from the application context, so the shared static adapter holds no
                // reference to this service instance.
                syncAdapter = new StampSyncAdapter(getApplicationContext(), true);
            }
        }
    }
}
