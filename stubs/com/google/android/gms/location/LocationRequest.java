// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: no fused
// location provider here; the interval is what the device's LocationManager is asked for.
package com.google.android.gms.location;

/**
 * How often, and how precisely, locations are wanted. The device's LocationManager is asked
 * for updates no closer than the fastest interval; the priority is kept but every provider of
 * the device is asked anyway.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    private static final int PRIORITY_LOW_POWER = 104;
    private static final int PRIORITY_NO_POWER = 105;

    private long mInterval = 3600000L;
    private long mFastestInterval = 600000L;
    private boolean mExplicitFastestInterval;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mInterval = millis;
        if (!mExplicitFastestInterval) {
            mFastestInterval = millis / 6;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mExplicitFastestInterval = true;
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                mPriority = priority;
                return this;
            default:
                throw new IllegalArgumentException("invalid quality: " + priority);
        }
    }

    /** The shortest time between two updates the device is asked for. */
    long minUpdateTime() {
        return Math.min(mInterval, mFastestInterval);
    }

    @Override
    public String toString() {
        return "LocationRequest[priority=" + mPriority + ", interval=" + mInterval
                + "ms, fastest=" + mFastestInterval + "ms]";
    }
}
