/*
 * Callbacks for changes in whether GPS is enabled and in GPS status.
 */
package com.obnobex.wific.gps;

import android.location.GpsStatus;

public interface GpsStatusListener {
    void onGpsEnabled(boolean gpsStatus);
    void onGpsStatusChanged(GpsStatus status);
}
