/*
 * Lists the nearby Wi-Fi networks held by the application's Parse helper, or an explanatory label
 * when there are none. onCreateView reads the last update location and up to
 * Constants.MAX_ITEMS_WIFI_ADAPTER close networks, wraps them in a WifiAdapter and hands that
 * adapter to WificActivity.
 */
package com.obnobex.wific.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obnobex.wific.Constants;
import com.obnobex.wific.R;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;
import com.parse.ParseGeoPoint;

import java.util.ArrayList;

public class ClosestListFragment extends Fragment {

    private ListView wifiListView;
    private TextView textViewNoWifi;
    private WifiAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the fragment view
        View rootView = inflater.inflate(R.layout.fragment_closest_wifi, container, false);

        textViewNoWifi = (TextView) rootView.findViewById(R.id.textViewNoWifi);
        wifiListView = (ListView) rootView.findViewById(R.id.wifiListView);

        // Requires the host to be a WificActivity; the cast fails otherwise.
        WificActivity activity = ((WificActivity)getActivity());
        ParseGeoPoint geo = activity.mApplication.mParseDBHelper.getLastUpdateGeo();

        ArrayList<WifiItem> wifis = activity.mApplication.mParseDBHelper.getCloseWifiList(Constants.MAX_ITEMS_WIFI_ADAPTER);
        // now set adapter
        if (wifis == null) {
            // A null list becomes empty so the adapter and the empty-state check never see null.
            wifis = new ArrayList<>(); // just to remove the null object
        }
        // Create a new ListView adapter and connect it to the ListView to display the array of WifiItem instances
        adapter = new WifiAdapter(activity, wifis);
        wifiListView.setAdapter(adapter);
        // connect adapter with activity
        activity.setClosestWifiAdapter(adapter);
        // The label shows only when the adapter is empty, though its text is still set below even
        // when hidden.
        if (adapter.getCount() == 0) {
            textViewNoWifi.setVisibility(View.VISIBLE);
        } else {
            textViewNoWifi.setVisibility(View.GONE);
        }
        // A missing location takes precedence over an empty list; otherwise the message shows the
        // maximum distance truncated to int, so 750.9 becomes 750.
        if (geo == null) {
            textViewNoWifi.setText(getString(R.string.closest_wifi_no_location));
        } else if (wifis == null || wifis.size() == 0) {
            textViewNoWifi.setText(String.format(getString(R.string.no_close_wifi), (int) activity.getWifiMaxDistance()));
        }

        return rootView;
    }
}
