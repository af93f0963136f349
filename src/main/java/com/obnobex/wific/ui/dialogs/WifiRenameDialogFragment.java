/*
 * Shows a dialog that lets the user edit either the network name or the description of a WifiItem,
 * depending on a type read from the fragment arguments. onCreate reads the item and type, and
 * onCreateView builds the matching title, label and prefilled text. The Save button and the Enter
 * key both run onClickRename, which checks and trims the text, hands it to the hosting
 * WificActivity and closes the dialog. Cancel closes it with no change.
 */
package com.obnobex.wific.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.R;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;

public class WifiRenameDialogFragment extends EQCustomFragmentDialog
{
	/**
	 * Host activity cast once in onCreate; onClickRename sends the rename to it.
	 */
	private WificActivity activity;
	/**
	 * Chosen in onCreate; decides the texts, the prefill and which activity method receives the
	 * new value.
	 */
	private Constants.RENAME_TYPE_DEF mType;

	public WifiRenameDialogFragment() 
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		activity = (WificActivity)getActivity();	
		mWifiItem = getArguments().getParcelable(Constants.WIFI_ITEM);
		// Any stored int other than RENAME_WIFI's ordinal gives RENAME_DESC. A missing key reads
		// as 0, so it picks RENAME_WIFI only if that constant's ordinal is 0.
		mType = getArguments().getInt(Constants.RENAME_TYPE)==Constants.RENAME_TYPE_DEF.RENAME_WIFI.ordinal() ? Constants.RENAME_TYPE_DEF.RENAME_WIFI : Constants.RENAME_TYPE_DEF.RENAME_DESC;
	}
	  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	private WifiItem mWifiItem;
	private EditText editTextWifiSSID;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    // Inflate the layout
	    View view = inflater.inflate(R.layout.fragment_modify_network_name, container);

	    TextView textViewMODTitle = (TextView)view.findViewById(R.id.textViewMODTitle);	    
	    textViewMODTitle.setText(getText(mType==Constants.RENAME_TYPE_DEF.RENAME_WIFI ? R.string.modify_wifi_name : R.string.modify_wifi_desc));
	    
	    TextView textViewMODPropertyName = (TextView)view.findViewById(R.id.textViewMODPropertyName);	    
	    textViewMODPropertyName.setText(getText(mType==Constants.RENAME_TYPE_DEF.RENAME_WIFI ? R.string.wifi_name : R.string.desc_title));
	    
	    editTextWifiSSID = (EditText)view.findViewById(R.id.editTextWifiSSID);		
	    editTextWifiSSID.setHint(mType==Constants.RENAME_TYPE_DEF.RENAME_WIFI ? R.string.wifi_pass_hint : R.string.wifi_desc_hint);
		// For a rename, the live connection's SSID comes before the SSID stored in the item. If
		// neither is available, the field stays empty.
		if (mType==Constants.RENAME_TYPE_DEF.RENAME_WIFI)
		{
		    // Get WIFI info...
			WifiInfo info = WificActivity.getCurrentWifiInfo(activity);
			if (info!=null)
			{
				editTextWifiSSID.setText(WificActivity.getSSID(info));
			}else{		
				if (mWifiItem.ssid!=null)
					editTextWifiSSID.setText(mWifiItem.ssid);
			}
		}else{
			// For a description edit, the field starts with the normalized stored name.
			editTextWifiSSID.setText(WificActivity.normalize(mWifiItem.name));
		}
		//NOTE: after setting the text we should move the selection cursor ?
		
		editTextWifiSSID.setOnKeyListener(new View.OnKeyListener() 
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) 
            {
                boolean bConsumed = false;

                // Only the key-down half of Enter saves. The key-up event is not consumed, so
                // onClickRename runs once per press.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) 
                {
                	// Process and consume
                	onClickRename();
                	bConsumed = true;
                }

                return bConsumed;
            }
        });	    
	    
        Button buttonSaveWifiName = (Button)view.findViewById(R.id.buttonSaveWifiName);	    
        buttonSaveWifiName.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				onClickRename();
			}
		});
        
        Button buttonCancelWifiName = (Button)view.findViewById(R.id.buttonCancelWifiName);	    
        buttonCancelWifiName.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				WifiRenameDialogFragment.this.dismiss();
			}
		});     
		
        // A transparent ColorDrawable lets only the inflated layout be drawn and not the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	    
	    return view;
	}

	
	/**
	 * Runs from both the Save button and Enter. If the text is empty after normalize, a toast
	 * names the missing field and the dialog stays open. Otherwise the value is cut to
	 * MAX_STRING_LENGTH characters; for example, MAX_STRING_LENGTH + 5 characters keep the first
	 * MAX_STRING_LENGTH. The value then goes to renameSSID or renameDesc, and only then does the
	 * dialog close.
	 */
	protected void onClickRename() 
	{
		String name = editTextWifiSSID.getText().toString();
		name = WificActivity.normalize(name);
		if (name!=null && !name.isEmpty())
		{			
			if (name.length()>Constants.MAX_STRING_LENGTH)
			{
				// The length is checked after normalize, so the limit applies to the normalized
				// text.
				name = name.substring(0, Constants.MAX_STRING_LENGTH);
			}
			if (mType==Constants.RENAME_TYPE_DEF.RENAME_WIFI)	
				activity.renameSSID(mWifiItem, name);			
			else
				activity.renameDesc(mWifiItem, name);
			
			dismiss();
		}else
		{
			Toast.makeText(getActivity(), getString(mType==Constants.RENAME_TYPE_DEF.RENAME_WIFI ? R.string.empty_name : R.string.empty_network_desc), Toast.LENGTH_SHORT).show();
		}
	}

}
