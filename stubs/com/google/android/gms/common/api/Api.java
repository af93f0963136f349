// Stand-in for Google Play services' com.google.android.gms.common.api.Api: no Play services
// here; an API is only a name that GoogleApiClient.Builder.addApi records.
package com.google.android.gms.common.api;

/**
 * A Play services API that a {@link GoogleApiClient} can be built with, such as
 * com.google.android.gms.location.LocationServices.API.
 */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
