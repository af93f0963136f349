/*
 * Drives the screen for adding the current Wi-Fi network. While its view exists, it registers
 * itself with WificActivity so the activity can call updateFragment again. Each update needs both
 * a connection and a recent location. It then asks the activity whether the network is new, known
 * or just added, and either shows a data-entry form or a status message. Saving the form checks
 * the BSSID, description and optional password, and asks for confirmation when no password is
 * given. It then stores the network through the activity with the current Parse user and switches
 * back to the status panel.
 */
package com.obnobex.wific.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.gps.EQLocationManager;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

public class AddWifiFragment extends Fragment
{
	/**
	 * The status panel is made of these views plus ll_add_network_basic; ll_add_net is the entry
	 * form, and the two are swapped as the state changes.
	 */
	private TextView textViewAddWifi;
	private TextView textViewAddWifi2;
	private ProgressBar progressBarAddWifi;
	private ImageView imageViewAddWifi;
	private LinearLayout ll_add_net;
	private LinearLayout ll_add_network_basic;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_add_wifi, container, false);
		textViewAddWifi = (TextView)rootView.findViewById(R.id.textViewAddWifi);
		textViewAddWifi2 = (TextView)rootView.findViewById(R.id.textViewAddWifi2);
		progressBarAddWifi = (ProgressBar)rootView.findViewById(R.id.progressBarAddWifi);
		imageViewAddWifi = (ImageView)rootView.findViewById(R.id.imageViewAddWifi);

		ll_add_net = (LinearLayout)rootView.findViewById(R.id.ll_add_net);
		// The form stays hidden until updateFragment finds a new network.
		ll_add_net.setVisibility(View.GONE);
		
		ll_add_network_basic = (LinearLayout)rootView.findViewById(R.id.ll_add_network_basic);
		
		// Update the main fragment with the current object
		WificActivity activity = (WificActivity)getActivity();
		// Registration is undone in onDestroyView, so the activity never holds this fragment after
		// its views are gone.
		activity.setAddWifiFragment(this);
		
		updateFragment();
		return rootView;
	}

	/**
	 * Can be called by the activity at any time, so the work is posted to the UI thread. Inside
	 * the Runnable the activity is read again, because the fragment may have been detached after
	 * posting; in that case nothing happens.
	 */
	public void updateFragment() 
	{
		WificActivity activity = (WificActivity) this.getActivity();
		if (activity!=null)
		{
			activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					final WificActivity activity = (WificActivity) AddWifiFragment.this.getActivity();
					if (activity!=null)
					{
						Location location = activity.getCurrentLocation();
						LatLng loc = EQLocationManager.convertToLatLng(location);
						long delta = activity.getUpdateDurationAccordingLocation();
						// The location counts as acquired only if it exists and delta is below
						// 180. For example, delta 200 goes to the else branch, which shows the
						// no-GPS text and calls invalidateLastGPS.
						boolean bLocAquirred = location!=null && delta<180;
						WifiInfo info = WificActivity.getCurrentWifiInfo(activity);
						if (info!=null && bLocAquirred)
						{
							// Codes other than 0, 1 and 2 fall through the switch and leave the
							// views as they were.
							int ncheck = activity.checkCurrentWifiExist(info, loc);
							switch(ncheck)
							{
								case 0: // New
								{
									
									// The form is filled and wired before it is shown. This case
									// leaves the progress bar as it is, since the whole basic
									// panel is hidden.
									initNetwork(info, loc);
									ll_add_network_basic.setVisibility(View.GONE);
									ll_add_net.setVisibility(View.VISIBLE);									
									break;
								}
								case 1: // Exists
								{
									progressBarAddWifi.setVisibility(View.GONE);
									textViewAddWifi.setVisibility(View.VISIBLE);	
									textViewAddWifi2.setVisibility(View.VISIBLE);	
									textViewAddWifi.setText(getString(R.string.add_wifi_already_exists));
									textViewAddWifi2.setText(getString(R.string.add_wifi_already_exists2));									
									imageViewAddWifi.setImageResource(R.drawable.ico_wifi_exists);
									break;
								}
								case 2: // Added
								{
									progressBarAddWifi.setVisibility(View.GONE);
									textViewAddWifi.setVisibility(View.VISIBLE);	
									textViewAddWifi2.setVisibility(View.VISIBLE);	
									textViewAddWifi.setText(getString(R.string.wifi_net_added));
									textViewAddWifi2.setText(getString(R.string.wifi_net_added2));
									imageViewAddWifi.setImageResource(R.drawable.ico_success);
									break;
								}
							}
						}else
						{
							// A missing connection is reported before a missing location, because
							// both may fail at once.
							if (info==null)
								textViewAddWifi.setText(getString(R.string.add_wifi_no_connection));
							else
								textViewAddWifi.setText(getString(R.string.add_wifi_no_gps));
							progressBarAddWifi.setVisibility(View.GONE);
							textViewAddWifi.setVisibility(View.VISIBLE);
							textViewAddWifi2.setVisibility(View.GONE);
			 				activity.invalidateLastGPS(); // This is to try to force it...
						}
					}
				}
			});
		}
	}

	/**
	 * Fills and wires the entry form for one network. info and loc are final because the Save
	 * listener captures them and uses them later.
	 */
	private void initNetwork(final WifiInfo info, final LatLng loc) 
	{
		if (info!=null)
		{
			// SSID
	 		EditText ssid = (EditText)ll_add_net.findViewById(R.id.editTextWName);
	   		ssid.setText(WificActivity.getSSID(info));
	   		
			final EditText desc = (EditText)ll_add_net.findViewById(R.id.editTextWDesc);
			final EditText pass = (EditText)ll_add_net.findViewById(R.id.editTextWPass);
			
			// Enter key-down on the password field is consumed without any action, so pressing
			// Enter there does nothing. The description field gets the same handling below.
			pass.setOnKeyListener(new View.OnKeyListener() 
	        {
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event) 
	            {
	                boolean bConsumed = false;
	
	                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) 
	                	bConsumed = true;
	
	                return bConsumed;
	            }
	        });	  
			desc.setOnKeyListener(new View.OnKeyListener() 
	        {
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event) 
	            {
	                boolean bConsumed = false;
	
	                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) 
	                	bConsumed = true;
	
	                return bConsumed;
	            }
	        });	 
			
			final CheckBox checkBoxWPass = (CheckBox)ll_add_net.findViewById(R.id.checkBoxWPass);
			final LinearLayout ll_password = (LinearLayout)ll_add_net.findViewById(R.id.ll_password);
			// The password row starts visible; after that it follows the checkbox. INVISIBLE keeps
			// its space, so the layout does not shift.
			ll_password.setVisibility(View.VISIBLE);
			checkBoxWPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					// Show the password input
					ll_password.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				}
			});
			
		    final Button buttonWSave = (Button)ll_add_net.findViewById(R.id.buttonWSave);
		    buttonWSave.setOnClickListener(new View.OnClickListener() 
		    {
				@Override
				public void onClick(View v) 
				{
    				WificActivity activity = (WificActivity) AddWifiFragment.this.getActivity();
     				String bssid = info.getBSSID();
        			// A null BSSID, or one shorter than MIN_BSSID_LENGTH, stops the save with the
        			// wrong_configuration toast.
        			if (bssid!=null && bssid.length()>=Constants.MIN_BSSID_LENGTH)
        			{
            		    String udesc = desc.getText().toString();
            		    // getText().toString() gives an empty string, not null, for a blank field,
            		    // so the isEmpty test does the real check. The description is trimmed to
            		    // MAX_STRING_LENGTH but not normalized.
            		    if (udesc!=null && !udesc.isEmpty())
            		    {
            		    	if (udesc.length()>Constants.MAX_STRING_LENGTH)
            		    		udesc = udesc.substring(0, Constants.MAX_STRING_LENGTH);
            		    	
            		    	// Stays empty when the checkbox is off. An empty password then leads
            		    	// to the no-password confirmation, not to an error.
            		    	String upass = "";
    	            		if (checkBoxWPass.isChecked())
    	            		{
    	            			upass = WificActivity.normalize(pass.getText().toString());
    	            			// With the checkbox on, an empty normalized password is rejected
    	            			// and nothing is saved.
    	            			if (upass==null || upass.isEmpty())
    	            			{
    	            				Toast.makeText(AddWifiFragment.this.getActivity(), AddWifiFragment.this.getString(R.string.empty_pass), Toast.LENGTH_SHORT).show();
    	            				return;
    	            			}
    	            			if (upass.length()>Constants.MAX_STRING_LENGTH)
    	            				upass = upass.substring(0, Constants.MAX_STRING_LENGTH);
    	            		}
    	            		// Final copies are needed because the confirmation listeners capture
    	            		// these values.
    	            		final String passToSave = upass;
    	            		final String descToSave = udesc;
				            // An open network needs an explicit yes. The dialog cannot be
				            // cancelled, so the user must choose. Yes passes the dialog on so
				            // addWifiNetwork can dismiss it.
				            if (upass.isEmpty())
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(AddWifiFragment.this.getActivity());
								builder.setCancelable(false);
								builder.setTitle(AddWifiFragment.this.getString(R.string.no_pass_confirmation));
						        builder.setInverseBackgroundForced(true);
						        builder.setPositiveButton(AddWifiFragment.this.getString(android.R.string.yes), new DialogInterface.OnClickListener() 
						        {
						            @Override
						            public void onClick(DialogInterface dialog, int which) 
						            {
						            	addWifiNetwork(dialog, info, passToSave, descToSave, loc);
						            }
		        		        });
						        builder.setNegativeButton(AddWifiFragment.this.getString(android.R.string.no), new DialogInterface.OnClickListener() 
						        {
						            @Override
						            public void onClick(DialogInterface dialog, int which) 
						            {
						            	dialog.dismiss();
						            }
						        });
						        AlertDialog alert = builder.create();
						        alert.show();								
							}else
								addWifiNetwork(null, info, passToSave, descToSave, loc);
        				  
            		    }else
            		    	Toast.makeText(AddWifiFragment.this.getActivity(), AddWifiFragment.this.getString(R.string.empty_network_desc), Toast.LENGTH_SHORT).show();
            		 }else
            		    Toast.makeText(AddWifiFragment.this.getActivity(), AddWifiFragment.this.getString(R.string.wrong_configuration), Toast.LENGTH_SHORT).show();
				}
			});
		    CheckBox checkBoxWConfirmProvider = (CheckBox) ll_add_net.findViewById(R.id.checkBoxWConfirmProvider);
			checkBoxWConfirmProvider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		        {
		        	// Save is enabled only while the provider confirmation box is checked; its
		        	// starting state comes from the layout.
		        	buttonWSave.setEnabled(isChecked);
		        }
		    });			
		}
	}

	/**
	 * A null dialog means no confirmation was shown. The save uses the current Parse user. Only on
	 * a true result does the form close and the success status appear. On false the form stays
	 * open with its input.
	 */
	private void addWifiNetwork(DialogInterface dialog, WifiInfo info, String password, String description, LatLng loc) 
	{
		if (dialog!=null)
			dialog.dismiss();
		
	    ParseUser user = ParseUser.getCurrentUser();
	    WificActivity activity = (WificActivity) getActivity();
	    if (activity.saveWifiNetwork(info, description, password, loc, user))
	    {
		    ll_add_net.setVisibility(View.GONE);
			ll_add_network_basic.setVisibility(View.VISIBLE);				    
			progressBarAddWifi.setVisibility(View.GONE);
			textViewAddWifi.setVisibility(View.VISIBLE);
			textViewAddWifi2.setVisibility(View.VISIBLE);
			textViewAddWifi.setText(getString(R.string.wifi_net_added));
			textViewAddWifi2.setText(getString(R.string.wifi_net_added2));
			imageViewAddWifi.setImageResource(R.drawable.ico_success);
	    }
	}

	@Override
	public void onDestroyView()
	{
		// The views are gone: the activity no longer updates this fragment
		WificActivity activity = (WificActivity)getActivity();
		// Clears the reference set in onCreateView before the views are released.
		activity.setAddWifiFragment(null);
		super.onDestroyView();	
	}	
}
