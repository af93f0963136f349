/*
 * Shows whether location services are on and moves the app on to checkVersion once a recent
 * location is available. updateGPSBoxes switches between the on and off panels and calls
 * checkVersion when the activity has a location and getUpdateDurationAccordingLocation returns
 * less than 180; it runs once when the view is built and again on each location update. The
 * fragment receives updates only between onResume and onPause, through the application's location
 * manager, and the OK button calls checkVersion directly.
 */
package com.obnobex.wific.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.google.android.gms.location.LocationListener;

public class GPSFragment extends Fragment implements LocationListener {

	private LinearLayout llGPSOff;
	private LinearLayout llGPSOn;
	private Button buttonOpenGps;
	private Button buttonGPSOk;
	private WificApp mApplication;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_gps, container, false);
		llGPSOff = (LinearLayout) rootView.findViewById(R.id.llGPSOff);
		llGPSOn = (LinearLayout) rootView.findViewById(R.id.llGPSOn);
		buttonOpenGps = (Button) rootView.findViewById(R.id.buttonOpenGps);
		buttonOpenGps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);
			}

		});

		buttonGPSOk = (Button) rootView.findViewById(R.id.buttonGPSOk);
		updateGPSBoxes();
		buttonGPSOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WificActivity activity = (WificActivity) getActivity();
				activity.checkVersion();
			}

		});
		// Set here because onResume, which needs it, runs after onCreateView; the updateGPSBoxes
		// call above does not use it.
		mApplication = (WificApp) getActivity().getApplicationContext();
		return rootView;
	}

	@Override
	public void onResume() {
		mApplication.getLocationManager().registerLocationListener(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		mApplication.getLocationManager().unregisterLocationListener(this);
		super.onPause();
	}

	private void updateGPSBoxes() {
		WificActivity activity = (WificActivity) getActivity();
		activity.getLastLatLng();
		Location location = activity.getCurrentLocation();
		long delta = activity.getUpdateDurationAccordingLocation();
		// Needs both a location and a delta under 180; whether location services are enabled does
		// not affect this flag, only which panel is visible.
		final boolean bLocAquirred = (location != null && delta < 180L);
		boolean bLocationServices = activity.isLocationServicesEnabled();
		llGPSOn.setVisibility(bLocationServices ? View.VISIBLE : View.GONE);
		llGPSOff.setVisibility(bLocationServices ? View.GONE : View.VISIBLE);
		if (bLocAquirred) {
			// Runs on every qualifying update, so checkVersion may be called more than once while
			// the listener stays registered.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					WificActivity activity = (WificActivity) getActivity();
					activity.checkVersion();
				}
			});

		}
	}

	@Override
	public void onLocationChanged(Location location) {
		updateGPSBoxes();
	}

}
