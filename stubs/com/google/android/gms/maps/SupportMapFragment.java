// Stand-in for Google Play services' Maps renderer: com.google.android.gms.maps.SupportMapFragment,
// the support-library fragment that shows a map. Its view is a plain, empty FrameLayout.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one {@link GoogleMap} for its life. getMapAsync hands it to the callback on the main
 * thread, later than the call, once the fragment has its view; callbacks wait while it has none.
 * A long press on the view reports the camera target to the map's long-click listener.
 */
public class SupportMapFragment extends Fragment {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<OnMapReadyCallback>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mMap.onLongPress();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        deliverLater();
    }

    private void deliverLater() {
        if (getView() == null || mPendingCallbacks.isEmpty()) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view may be gone by now; then the callbacks wait for the next one.
                if (getView() == null) {
                    return;
                }
                List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(mPendingCallbacks);
                mPendingCallbacks.clear();
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }
}
