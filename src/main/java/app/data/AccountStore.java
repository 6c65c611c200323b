package app.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import app.model.Customer;
import app.sync2.CustomerCardCache;

/**
 * The signed-in customer: the stored customer row, and the Android account that lets the system
 * run StampSyncAdapter for the provider.
 */
public class AccountStore {

    /**
     * This must equal the account type that the authenticator and sync adapter declare.
     */
    public static final String ACCOUNT_TYPE = "com.pelderio.stamp";
    public static final String AUTHORITY = "com.pelderio.stamp.provider.stcontentprovider";

    private final Context context;

    public AccountStore(Context context) {
        this.context = context;
    }

    public Customer getCustomer() {
        // Builds a new cache on each call, so the stored row is read fresh every time.
        return new CustomerCardCache(context).getCustomer();
    }

    /**
     * Adds (or updates) the account, turns on automatic sync for it and asks for a first sync.
     */
    public void addAccount(String accountName, String password, String userName) {
        AccountManager manager = AccountManager.get(context);
        Account account = new Account(accountName, ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account already exists, and then only the
        // password is replaced.
        if (!manager.addAccountExplicitly(account, password, null)) {
            manager.setPassword(account, password);
        }
        manager.setUserData(account, "username", userName);
        // Marks the account syncable for AUTHORITY so the automatic and requested syncs below are
        // run for it.
        ContentResolver.setIsSyncable(account, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        // The empty Bundle asks for an ordinary sync with no extras.
        ContentResolver.requestSync(account, AUTHORITY, new Bundle());
    }
}
