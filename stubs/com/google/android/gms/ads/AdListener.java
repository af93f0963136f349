// Stand-in for Google Play services' com.google.android.gms.ads.AdListener: no ad server here;
// the placeholder AdView only ever reports onAdLoaded.
package com.google.android.gms.ads;

/**
 * Receives the events of an {@link AdView}. Every method does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
