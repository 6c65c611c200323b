// Stand-in for the Facebook SDK (com.facebook): a sign-in service not available here. Only the members the app calls.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
