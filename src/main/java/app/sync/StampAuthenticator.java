/*
 * Answers AccountManager requests for the app's account type. addAccount returns an intent for the
 * login screen that carries the pending response. getAuthToken answers immediately with the stored
 * session token, without a network call. editProperties throws, and confirmCredentials,
 * updateCredentials and getAuthTokenLabel return null. hasFeatures reports false.
 */
package app.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelderio.stamp.LoginActivity;

import app.settings.SettingsStore;

/**
 * Authenticator for the app's account type (served by STAuthenticatorService). Accounts are
 * added by the app after sign-in (AccountStore); adding one from system settings opens the login
 * screen, and the auth token is the stored session token.
 */
public class StampAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public StampAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, LoginActivity.class);
        // The launched activity answers the pending AccountManager request through this response
        // object.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // A bundle holding KEY_INTENT makes AccountManager start that activity instead of treating
        // the bundle as a finished result.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // Every authTokenType gets the same token, read from SettingsStore on each call.
        bundle.putString(AccountManager.KEY_AUTHTOKEN, new SettingsStore(context).getToken());
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // The answer is false whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
