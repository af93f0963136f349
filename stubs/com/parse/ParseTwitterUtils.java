// Stand-in for the Parse Twitter Utils' com.parse.ParseTwitterUtils: no Twitter here; every
// sign-in is refused on the main thread with no user and a ParseException saying so.
package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Twitter sign-in for Parse users, which is not available here.
 */
public final class ParseTwitterUtils {
    private static final String NOT_AVAILABLE = "Twitter sign-in is not available";

    private ParseTwitterUtils() {
    }

    /**
     * Refuses: the callback hears, on the main thread, a null user and a ParseException
     * (OTHER_CAUSE) saying that Twitter sign-in is not available.
     */
    public static void logIn(Context context, final LogInCallback callback) {
        final ParseException error = new ParseException(ParseException.OTHER_CAUSE, NOT_AVAILABLE);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(null, error);
                }
            });
        }
    }
}
