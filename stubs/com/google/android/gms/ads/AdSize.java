// Stand-in for Google Play services' com.google.android.gms.ads.AdSize: no ad server here;
// only the smart banner the app asks for (full width, height by screen height).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The size of a banner. Only {@link #SMART_BANNER} exists: as wide as its parent allows and
 * 32, 50 or 90 dp high, according to the screen's height.
 */
public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    /** The banner's height in pixels on this screen. */
    int heightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenHeightDp = metrics.heightPixels / metrics.density;
        int heightDp;
        if (screenHeightDp <= 400) {
            heightDp = 32;
        } else if (screenHeightDp <= 720) {
            heightDp = 50;
        } else {
            heightDp = 90;
        }
        return Math.round(heightDp * metrics.density);
    }

    @Override
    public String toString() {
        return "SMART_BANNER";
    }
}
