// Stand-in for the Facebook SDK (com.facebook): a sign-in service not available here. Only the members the app calls.
package com.facebook;

import android.content.Intent;

/** The stand-in opens no Facebook screen, so no activity result is ever its own; results go straight to the callback. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Always false and never dispatches, unlike the SDK manager, which handles its own
            // request codes.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
