// Stand-in for the Facebook SDK (com.facebook): a sign-in service not available here. Only the members the app calls.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
