// Stand-in for Google Play services' Maps renderer:
// com.google.android.gms.maps.model.BitmapDescriptorFactory, which makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes {@link BitmapDescriptor}s that only hold their source; nothing is decoded or drawn.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("null bitmap");
        }
        return new BitmapDescriptor(0, image);
    }
}
