/*
 * Lists the user's own networks from the local ParseDBHelper list and shows a placeholder text
 * when that list is empty. downloadUserWifiOBS fetches the user's records from Parse on a
 * background thread, appends them through the same helper and saves the time of a successful
 * download in preferences.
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
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class MyNetworksListFragment extends Fragment {
	
	private MyWifiAdapter adapter;
	private ListView myWifiListView;
	private TextView textViewNoMyWifi;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_my_wifi, container, false);
		
		textViewNoMyWifi = (TextView) rootView.findViewById(R.id.textViewNoMyWifi);
		myWifiListView = (ListView) rootView.findViewById(R.id.myWifiListView);
		
		WificActivity activity = (WificActivity)getActivity();
		
		// fill my network view with element
		adapter = new MyWifiAdapter( activity, activity.mApplication.mParseDBHelper.getMyWifiList());
		myWifiListView.setAdapter(adapter);
				
		// Whether the empty text shows is decided once here, from the count at view creation.
		if (adapter.getCount() == 0)
			textViewNoMyWifi.setVisibility(View.VISIBLE);
		else 
			textViewNoMyWifi.setVisibility(View.GONE);
		
		return rootView;
	}
	
	/**
	 * Runs on a new thread so the network queries stay off the UI thread; app and userID are final
	 * so the anonymous Runnable can use them. Each class name is queried in turn for records whose
	 * user id field equals userID, from the network only and capped at MAX_QUERY_SIZE.
	 */
	private void downloadUserWifiOBS(final WificApp app, final String userID)
	{
        Thread thread = new Thread(new Runnable() {
        	
            public void run() {
            	boolean bOK = false;
            	// query each storage class for the user's stations
            	final String querries[] = new String[]{"WCZ","WSK"};
            	 	
                for (int i = 0; i < querries.length; i ++)
                {
                	ParseQuery<ParseObject> query = ParseQuery.getQuery(querries[i]);
                	query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
	                query.whereEqualTo(Constants.NET_USER_ID, userID);
	                query.setLimit(Constants.MAX_QUERY_SIZE);

	                try 
	                {
						List<ParseObject> objects = query.find();
						// bOK becomes true after any successful find, so one success is enough: if
						// the first query throws and the second returns, the download time is
						// still saved.
						bOK = true;
						if (objects != null) 
						{
		                	
		                	app.mParseDBHelper.appendToUserWifi(objects);
						}
					} catch (ParseException e) {
						
						// Errors are only printed, and the loop moves on to the next class.
						e.printStackTrace();
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
                }
                // The saved value is the wall-clock time in milliseconds of the last run with at
                // least one successful query.
                if (bOK)
                	app.mPrefs.edit().putLong(Constants.PREFS_USER_WIFI_DOWNLOADED,System.currentTimeMillis()).commit();
            }
        });

        thread.start();		
	}
		
}
