// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: no Play
// services here; the stand-in GoogleApiClient always connects, so none is ever reported.
package com.google.android.gms.common;

/**
 * The outcome of a failed connection, as given to
 * {@link com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener}.
 */
public final class ConnectionResult {
    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getErrorCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mStatusCode + "}";
    }
}
