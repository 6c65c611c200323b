/*
 * Sync adapter whose sync pass asks DataSyncManager to check the app version and then download
 * dynamic data, both called with false. The framework runs onPerformSync on its own background
 * thread.
 */
package com.pelderio.stamp.cache.sync;

import app.sync.DataSyncManager;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

class StampSyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String TAG = StampSyncAdapter.class.getSimpleName();
    private final ContentResolver resolver;
    private DataSyncManager syncManager;

    public StampSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        resolver = context.getContentResolver();
        syncManager = new DataSyncManager(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // The account, extras, authority, provider client and syncResult are all ignored. The
        // version check runs before the download, and nothing is recorded in syncResult.
        syncManager.checkAppVersion(false);
        syncManager.downloadDynamicData(false);
    }
}
