// Stand-in for the Parse Facebook Utils' com.parse.ParseFacebookUtils: no Facebook here; every
// sign-in is refused on the main thread with no user and a ParseException saying so.
package com.parse;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;

import bolts.Task;

/**
 * Facebook sign-in for Parse users, which is not available here.
 */
public final class ParseFacebookUtils {
    private static final String NOT_AVAILABLE = "Facebook sign-in is not available";

    private ParseFacebookUtils() {
    }

    /**
     * Refuses: the callback hears, on the main thread, a null user and a ParseException
     * (OTHER_CAUSE) saying that Facebook sign-in is not available; the task fails with it.
     */
    public static Task<ParseUser> logInWithReadPermissionsInBackground(Activity activity,
            Collection<String> permissions, final LogInCallback callback) {
        final ParseException error = new ParseException(ParseException.OTHER_CAUSE, NOT_AVAILABLE);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(null, error);
                }
            });
        }
        return Task.forError(error);
    }

    /** No Facebook activity is ever started here, so no result is ever Facebook's. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
