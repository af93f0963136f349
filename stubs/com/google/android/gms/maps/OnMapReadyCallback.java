// Stand-in for Google Play services' Maps renderer: com.google.android.gms.maps.OnMapReadyCallback,
// told when SupportMapFragment.getMapAsync has a map to hand over.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
