/*
 * Forwards Wi-Fi scan results to the application whenever it receives a broadcast.
 */
package com.obnobex.wific;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class WifiReceiver extends BroadcastReceiver 
{
 
	private StringBuilder sb = new StringBuilder();
	private WificApp mApp = null;
	
	
	public WifiReceiver()
	{
		mApp = null;
	}
	
	public WifiReceiver(WificApp wificApp)
	{
		mApp = wificApp;
	}
 
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		// A receiver made with the no-argument constructor has no application and ignores every
		// broadcast; otherwise the manager's latest scan results are handed over.
		if(mApp != null)
		{
			List<ScanResult> wifiListToConnect = new ArrayList<ScanResult>();
		
			sb = new StringBuilder();
			mApp.setScanResults(mApp.mWifiManager.getScanResults());
		}
			
	}
 
	
}
