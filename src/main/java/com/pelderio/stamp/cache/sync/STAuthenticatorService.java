/*
 * Bound service that creates a StampAuthenticator in onCreate and returns its binder from onBind,
 * which relies on onCreate having already run.
 */
package com.pelderio.stamp.cache.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.StampAuthenticator;

public class STAuthenticatorService extends Service {

    private StampAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        this.authenticator = new StampAuthenticator(this);
    }
}
