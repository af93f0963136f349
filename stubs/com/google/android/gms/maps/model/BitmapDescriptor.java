// Stand-in for Google Play services' Maps renderer: com.google.android.gms.maps.model.BitmapDescriptor,
// a marker's image. Nothing is drawn here; it keeps what it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image made by {@link BitmapDescriptorFactory}: either a drawable resource id or a bitmap,
 * which a test can read back.
 */
public final class BitmapDescriptor {
    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /** The drawable resource id it was made from, or 0 when it was made from a bitmap. */
    public int getResourceId() {
        return mResourceId;
    }

    /** The bitmap it was made from, or null when it was made from a resource. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public String toString() {
        return mBitmap != null ? "BitmapDescriptor{bitmap=" + mBitmap + "}"
                : "BitmapDescriptor{resourceId=0x" + Integer.toHexString(mResourceId) + "}";
    }
}
