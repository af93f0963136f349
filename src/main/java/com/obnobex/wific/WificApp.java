package com.obnobex.wific;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obnobex.wific.billing.BillingHelper;
import com.obnobex.wific.gps.EQLocationManager;
import com.obnobex.wific.ui.main.SearchFragment;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ConfigCallback;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

/**
 * Holds what the activity and the fragments share: preferences, products, the Parse and local
 * database helper, Wi-Fi, location and billing.
 */
public class WificApp extends Application
{
	public SharedPreferences mPrefs;
	public WificProduct mProduct;
	public ParseDBHelper mParseDBHelper;
	public WifiManager mWifiManager;
	public WifiReceiver mBroadcastReceiver;

	private EQLocationManager mLocationManager;
	private BillingHelper mBillingHelper;
	private volatile Thread mLocalUpdateThread;

	/**
	 * The listener of the scan started last; the next scan results go to it once.
	 */
	private SearchFragment.FinishListener mScanFinishListener;

	@Override
	public void onCreate()
	{
		super.onCreate();

		mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES, MODE_PRIVATE);

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());

		ParseConfig.getInBackground(new ConfigCallback() {

			@Override
			public void done(ParseConfig config, ParseException e) {
				if (e == null && config != null)
				{
					mPrefs.edit().putInt(Constants.PREFS_ALLOWED_DELETE_REQUEST_COUNT,
							config.getInt(Constants.CONFIG_ALLOWED_DELETE_REQUEST_COUNT, Constants.DEFAULT_ALLOWED_DELETE_REQUEST_COUNT)).commit();
				}
			}
		});

		// count this start
		mPrefs.edit().putInt(Constants.PREFS_RUN_APP, mPrefs.getInt(Constants.PREFS_RUN_APP, 0) + 1).commit();

		ParseUser user = ParseUser.getCurrentUser();
		if (user != null)
		{
			user.increment(Constants.USER_RUN_APP);
			user.saveInBackground();
		}

		mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		mBroadcastReceiver = new WifiReceiver(this);

		mParseDBHelper = new ParseDBHelper(this);
		mProduct = new WificProduct(this);
		mLocationManager = new EQLocationManager(this);
	}

	public EQLocationManager getLocationManager()
	{
		return mLocationManager;
	}

	/**
	 * Hands the current activity (null when it is gone) to the helpers that keep one.
	 */
	public void setActivity(WificActivity activity)
	{
		mParseDBHelper.setActivity(activity);
		mLocationManager.setActivity(activity);

		if (mBillingHelper != null)
			mBillingHelper.setActivity(activity);
	}

	public void setBillingHelper(WificActivity activity)
	{
		mBillingHelper = new BillingHelper(activity);
	}

	public BillingHelper getBillingHelper()
	{
		return mBillingHelper;
	}

	public void releaseBillingHelper()
	{
		if (mBillingHelper != null)
		{
			mBillingHelper.releaseService();
			mBillingHelper = null;
		}
	}

	public boolean isWifiTurnedOn()
	{
		return mWifiManager.isWifiEnabled();
	}

	/**
	 * Starts a Wi-Fi scan; its results reach listener through mBroadcastReceiver and setScanResults.
	 */
	public void startScan(SearchFragment.FinishListener listener)
	{
		mScanFinishListener = listener;

		registerReceiver(mBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		mWifiManager.startScan();
	}

	/**
	 * Called by mBroadcastReceiver with the latest scan results; they go to the listener of the
	 * pending scan, if any.
	 */
	public void setScanResults(List<ScanResult> scanResults)
	{
		SearchFragment.FinishListener listener = mScanFinishListener;
		mScanFinishListener = null;

		if (listener != null)
			listener.onDone(scanResults);
	}

	/**
	 * @return the most recent scan result of the network named ssid, null when it is not around
	 */
	public ScanResult searchActiveWiFi(String ssid)
	{
		ScanResult found = null;
		List<ScanResult> results = mWifiManager.getScanResults();

		if (results != null && ssid != null)
		{
			for (ScanResult result : results)
			{
				if (ssid.equals(result.SSID) && (found == null || result.timestamp > found.timestamp))
					found = result;
			}
		}

		return found;
	}

	/**
	 * Remembers the rated password, in the form userAlreadyRated reads: passwords joined by ';'.
	 */
	public void userRatedPassword(ParseUser user, PasswordItem item)
	{
		String packed = mPrefs.getString(Constants.PREFS_RATED_WIFI, "");
		mPrefs.edit().putString(Constants.PREFS_RATED_WIFI, packed.isEmpty() ? item.pass : packed + ";" + item.pass).commit();
	}

	public boolean didUserAddNetwork(String bssid)
	{
		String packed = mPrefs.getString(Constants.PREFS_ADDED_WIFI, "");
		String[] parts = packed.split(";");

		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].equals(bssid))
				return true;
		}

		return false;
	}

	/**
	 * After the network was saved on the server: remembers its BSSID and puts it into the local
	 * database, the nearby and my networks lists.
	 */
	public void userAddedNetwork(WifiInfo info, ParseObject net, WificActivity activity)
	{
		String packed = mPrefs.getString(Constants.PREFS_ADDED_WIFI, "");
		mPrefs.edit().putString(Constants.PREFS_ADDED_WIFI, packed.isEmpty() ? info.getBSSID() : packed + ";" + info.getBSSID()).commit();

		mParseDBHelper.updateLocalDBEntry(net, activity, true);
	}

	/**
	 * Records the deleted network's BSSID in the DELETED class, from which every device removes it
	 * (ParseDBHelper.removeDeletedNetworksFromDatabase).
	 */
	public void userDeletedNetwork(String bssid, WificActivity activity)
	{
		ParseObject deleted = new ParseObject(Constants.DELETED_NETWORKS_QUERY);
		deleted.put(Constants.NET_BSSID, bssid);
		deleted.saveEventually();
	}

	/**
	 * Stores the bought products on the user, where userLogged reads them back.
	 */
	public void saveUserMarketAction(boolean bFree, boolean bExtra)
	{
		ParseUser user = ParseUser.getCurrentUser();

		if (user != null)
		{
			if (bFree)
				user.put(Constants.USER_BOUGHT_FREE_SITE, true);

			if (bExtra)
				user.put(Constants.USER_BOUGHT_EXTRA_SITE, true);

			user.saveInBackground();
		}
	}

	public void sendEvent(String category, String action, String label, long value)
	{
		Tracker t = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
		t.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
	}

	public void setLocalUpdateThread(Thread thread)
	{
		mLocalUpdateThread = thread;
	}

	public Thread getLocalUpdatethread()
	{
		return mLocalUpdateThread;
	}

	public void updateNetworksCount()
	{
		mParseDBHelper.updateNetworksCount(mPrefs);
	}

	/**
	 * Removes the networks deleted on the server, at most once per Constants.DELETE_TIME;
	 * ParseDBHelper stores the time of the removal.
	 */
	public void updateDeletedNetworks()
	{
		long lastDeleted = mPrefs.getLong(Constants.PREFS_KEY_LAST_DELETED, 0);

		if (lastDeleted + Constants.DELETE_TIME < System.currentTimeMillis())
			mParseDBHelper.removeDeletedNetworksFromDatabase(this);
	}

	public static boolean canUserEdit()
	{
		ParseUser user = ParseUser.getCurrentUser();
		return user != null && user.getBoolean(Constants.USER_CAN_EDIT);
	}

	public static boolean isUserAdmin()
	{
		ParseUser user = ParseUser.getCurrentUser();
		return user != null && user.getBoolean(Constants.USER_IS_ADMIN);
	}

	/**
	 * True when the current user added the network.
	 */
	public static boolean isUserAdminOf(WifiItem item)
	{
		ParseUser user = ParseUser.getCurrentUser();
		return user != null && item.userId != null && item.userId.equals(user.getObjectId());
	}

	public static void incrementUserActivity(ParseUser user)
	{
		if (user != null)
		{
			user.increment(Constants.PARSE_USER_ACTIVITY);
			user.saveInBackground();
		}
	}

	public static void userAddedPassword(String pass)
	{
		addToCurrentUserList(Constants.PARSE_ADDED_PASSWORDS, pass);
	}

	public static void userRenameSSID(String ssid)
	{
		addToCurrentUserList(Constants.PARSE_SSID_RENAME, ssid);
	}

	public static void userRenameDesc(String desc)
	{
		addToCurrentUserList(Constants.PARSE_SSID_RENAME, desc);
	}

	private static void addToCurrentUserList(String key, String value)
	{
		ParseUser user = ParseUser.getCurrentUser();

		if (user != null)
		{
			user.add(key, value);
			user.saveInBackground();
		}
	}
}
