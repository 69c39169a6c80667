// Stand-in for the Facebook Android SDK (com.facebook.android.DialogError): a sign-in dialog failure.
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
