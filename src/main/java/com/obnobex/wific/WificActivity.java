/*
 * Hosts the app's one screen: it switches fragments through an EQFragmentManager and acts as the
 * hub that fragments and dialogs call back into. Lifecycle callbacks pass on to the application's
 * location manager, the ad view and the application's broadcast receiver, so what onResume
 * registers, onPause must unregister. Every sign-in path (a picked Google account, a given login,
 * or random data) ends in userLogged, which sets purchased features and then opens the policy or
 * local-fetch screen. checkVersion then picks the force-update, like, rate or main screen. Network
 * edits (add, rename, rate, delete) check editing rights and connectivity before the work goes to
 * the application's ParseDBHelper, and country lists are stored as semicolon-joined preferences.
 */
package com.obnobex.wific;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.obnobex.wific.billing.BillingHelper;
import com.obnobex.wific.billing.Purchase;
import com.obnobex.wific.gps.EQLocationManager;
import com.obnobex.wific.tools.Tools;
import com.obnobex.wific.tools.Utils;
import com.obnobex.wific.ui.EQFragmentManager;
import com.obnobex.wific.ui.EQFragmentManager.FragmentsID;
import com.obnobex.wific.ui.MainFragment;
import com.obnobex.wific.ui.dialogs.RedeemDialog;
import com.obnobex.wific.ui.main.AddWifiFragment;
import com.obnobex.wific.ui.main.BadgeFragment;
import com.obnobex.wific.ui.main.MapFragment;
import com.obnobex.wific.ui.main.SearchFragment;
import com.obnobex.wific.ui.main.SettingsFragment;
import com.obnobex.wific.ui.main.WifiAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WificActivity extends FragmentActivity {
        
	/**
	 * Request code handed to the billing helper. onActivityResult gives every result to the helper
	 * first, with this code in place of the incoming one.
	 */
	static final int RC_REQUEST = 10001;
	
	/**
	 * Set by the fragments that own the lists. refreshAdapters pushes fresh data into whichever of
	 * the two is non-null.
	 */
	private WifiAdapter mClosestWifiAdapter = null;
	private WifiAdapter mMyWifiAdapter = null;
	
	/**
	 * Bundle key under which mResolvingError survives recreation of the activity.
	 */
	private static final String STATE_RESOLVING_ERROR = "resolving_error";
	private static final String DIALOG_ERROR = "dialog_error";
	/**
	 * Result code whose case in onActivityResult only breaks, so such results pass through with no
	 * further action.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1010;
	
	/**
	 * Static, so one dialog is shared by every caller in the process. showProgressDialog creates
	 * it only when none exists. hideProgressDialog dismisses and clears it on each call, whatever
	 * the count.
	 */
	public static ProgressDialog progressDialog;
	/**
	 * Raised by each showProgressDialog call and lowered by each hideProgressDialog call.
	 */
	private static int progressDialogCount = 0;
	
	private MapFragment mMapFragment = null;
	private MainFragment mMainFragment = null;
	private AddWifiFragment mAddWifiFragment = null;
	
	/**
	 * Written by onSaveInstanceState, read back by restoreInstanceState and reset by
	 * onDialogDismissed.
	 */
	private boolean mResolvingError = false;
	
	/**
	 * Static, so once a like or rate invitation has been shown it stays false for any instance of
	 * this activity in the same process. That limits showMainFragment to one such invitation per
	 * process.
	 */
	private static boolean MARKET_ACTION_AVAILABLE = true;
	
	/**
	 * Created in onCreate before onResumeFragments or onBackPressed can ask it for the last
	 * fragment id.
	 */
	public EQFragmentManager mEQFragmentManager;
	
	private AdView mAdView;

	/**
	 * Screen size in pixels, taken once in onCreate, and never below 1.
	 */
	private int mHeight;
    private int mWidth;	
	
    /**
     * Set when showMainFragment could not show the main fragment. onResume clears it and tries
     * again.
     */
    private boolean mbStartPending; 
    
    //badges
    private boolean mBadgesScreen = false;
    /**
     * These three flags mark a sub-screen shown over the main fragment. The set...Screen setters
     * clear the other two when one becomes true. onBackPressed clears the first flag it finds set
     * and re-shows main instead of leaving.
     */
    private boolean mMarketScreen = false;
    private boolean mSearchScreen = false;
    
	/**
	 * Connection status view. refreshConnectionStatus shows it and sets text only when it is a
	 * TextView, and the blink animation hides it again.
	 */
	private View ivConnection = null;
	
	public WificApp mApplication;
	private BadgeFragment mBadgeFragment = null;
	private SearchFragment mSearchFragment = null;
	private boolean mbAutoConnect;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The application object must be known before anything below, since restoreInstanceState
        // and the lifecycle methods all reach the location manager through it.
        mApplication = (WificApp) getApplication();
        mApplication.setBillingHelper(this);
        
        // The platform requires window features to be requested before content is added, so this
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

	    final DisplayMetrics metrics = new DisplayMetrics();

	    // step 1: initialize the window manager
	    final WindowManager wm = getWindowManager();

	    // step 2: get the metrics for the default display
	    wm.getDefaultDisplay().getMetrics(metrics);
	    
	    final DisplayMetrics dm = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(dm);
	    
		// step 3: get the width and height from the DisplayMetrics
		mHeight = Math.max(1, metrics.heightPixels);
		// Both sizes are clamped to at least 1, so getWidth and getHeight never return zero or a
		// negative number.
		mWidth = Math.max(1, metrics.widthPixels);
        
        setContentView(R.layout.main_layout);

        // The activity is locked to portrait, so the size taken above stays valid.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        ivConnection = findViewById(R.id.ivConnection);
        
        // Built before the state restore and before onResumeFragments, which reads its last
        // fragment id to decide whether to start from the initial screen.
        this.mEQFragmentManager = new EQFragmentManager(this);

        // Restore the state if the activity is recreated.
        if (savedInstanceState != null)
        	restoreInstanceState(savedInstanceState);
        
        // The application keeps a reference to this activity. onDestroy sets it back to null.
        mApplication.setActivity(this);
        
        mApplication.mProduct.init(this);
        
        // Reports the app opening to Parse analytics using the intent that launched the activity.
        ParseAnalytics.trackAppOpenedInBackground(getIntent());
    }
    
	public WificProduct getProduct() {
		// Returns null instead of throwing when the application reference is missing.
		return mApplication == null ? null : mApplication.mProduct;
	}

	private void restoreInstanceState(Bundle savedInstanceState)
	{
		// The null check makes a missing bundle count as "not resolving". The location manager
		// then restores its own entries from the same bundle.
		mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        
		mApplication.getLocationManager().restoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// The location manager writes its entries into the same bundle that restoreInstanceState
		// later reads.
		mApplication.getLocationManager().onSaveInstanceState(outState);
               
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }
	
	@Override
	public void onStart()
	{
		// The location manager starts before the super call, and the application reference is
		// taken again on each start. That keeps the application's activity pointer on this
		// instance even after onDestroy cleared it.
		mApplication.getLocationManager().onStart();
	    super.onStart();
        
        mApplication = (WificApp) getApplication();
        
        mApplication.setActivity(this);
        
        // Paired with reportActivityStop in onStop for Google Analytics activity tracking.
        GoogleAnalytics.getInstance(this).reportActivityStart(this); 
	}
	  
	@Override
	public void onNewIntent(Intent intent) 
	{
	    // Replaces the stored intent so later getIntent calls see the newest one and not the one
	    // that created the activity.
	    setIntent(intent);
	}
	  
	@Override
	public void onResume() 
	{
	    super.onResume();
	    mApplication.getLocationManager().onResume();
	    
	    if (mAdView != null)
	    	mAdView.resume();
	    // Listens for Wi-Fi supplicant connection changes only while resumed. The matching
	    // unregisterReceiver in onPause must stay, or the receiver leaks or is registered twice.
	    IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(mApplication.mBroadcastReceiver, intentFilter);
	    
	    // Finishes a main-fragment switch that showMainFragment could not complete earlier.
	    if (mbStartPending)
	    {
	    	mbStartPending = false;
	    	showFragment(FragmentsID.FRAGMENT_MAIN);
	    }
	}
	
	@Override
	protected void onPause()
	{
		// The ad view is paused before the super call, and the receiver registered in onResume is
		// removed last.
		if (mAdView != null)
	    	mAdView.pause();
		super.onPause();
		mApplication.getLocationManager().onPause();
		unregisterReceiver(mApplication.mBroadcastReceiver);
	}
	
	@Override
	public void onStop()
	{
		// The location manager stops first, then Google Analytics records the stop paired with
		// onStart.
		mApplication.getLocationManager().onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    super.onStop();
	}
	
	@Override 
	public void onDestroy() {
		if (mAdView != null)
	    	mAdView.destroy();
		super.onDestroy();		
		// Closes the shared progress dialog so it does not outlive this window. The update in
		// progress is then finished through finishUpdate with empty arguments, the billing helper
		// is released and the application forgets this activity.
		if (progressDialog != null)
			hideProgressDialog(this);
		mApplication.mParseDBHelper.finishUpdate(null, false, false, 0);    
		mApplication.releaseBillingHelper();
	    mApplication.setActivity(null);
	}
	
	@Override
    protected void onPostResume() 
    {
        super.onPostResume();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) 
	{
		// The billing helper sees every result first. When it claims one, nothing else runs, not
		// even the Facebook forwarding below.
		if (handleMarketResponse(responseCode, data))
			return;
		
		super.onActivityResult(requestCode, responseCode, data);
		
		// Lets the Parse Facebook helper finish a login flow it started.
		ParseFacebookUtils.onActivityResult(requestCode, responseCode, data);
		
		switch (requestCode)
		{
		case REQUEST_RESOLVE_ERROR:
			break;
					
		// Reached when the share chooser opened by sendTweet returns. sendTweet has already raised
		// the stored count, so the check here compares that count with the threshold. For example,
		// with a threshold of 3, the third return is the first to save badges.
		case Constants.activityCodeTweet:
			WificApp app = (WificApp) getApplication();
			if (app != null)
			{
				if (app.mPrefs.contains(Constants.PREFS_KEY_BADGE_TWEETS))
				{
					int tweets = app.mPrefs.getInt(Constants.PREFS_KEY_BADGE_TWEETS, 0);
					
					if (tweets >= WificProduct.CAPTAIN_TWEET_DEMANDED)
					{
						WificProduct product = getProduct();
						ParseUser user = ParseUser.getCurrentUser();
						
						// Badges are saved only when both a product and a signed-in user exist.
						if (product != null && user != null)
						{
							product.checkAndSaveBadges(user);
							refreshBadgeFragment();							
						}
					}
				}
			}
	    	break;
	  
	    case Constants.activityCodeGMailLogin:
	        // On success the chosen account name, which is an email address, drives the Google
	        // sign-in. Any other result only shows the sign-in error.
	        if (responseCode == RESULT_OK) 
	        {
	            // This is the account the user chose
	            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	            onGooglePlusConnected(accountName);
	        }
	        else
	        {
        		Toast.makeText(this, getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();
	        }
  
	      break;
	  
	    }
	  
	}
	
	@Override
	public void onBackPressed() 
	{
		// Switching on an enum needs a non-null id. onResumeFragments starts the initial screen
		// when none has been shown.
		FragmentsID id = mEQFragmentManager.getLastFragmentID();
		
		switch (id)
		{
		// On entry, setup and policy screens, back uses the default behaviour and leaves the
		// activity.
		case FRAGMENT_INITIAL:
		case FRAGMENT_WIFI:
		case FRAGMENT_GPS:
		case FRAGMENT_FORCE_UPDATE:
		case FRAGMENT_FETCH_LOCAL:
		case FRAGMENT_DOWNLOAD_DB:
		case FRAGMENT_POLICY:
			super.onBackPressed();
			break;
			
		// Password reset goes back to the login screen instead of leaving.
		case FRAGMENT_RESET_PASSWORD:
			showFragment(FragmentsID.FRAGMENT_LOGIN);
			break;
			
		// Any login screen returns to the start of the flow through startWific.
		case FRAGMENT_SIGNIN:
		case FRAGMENT_LOGIN_GPLUS:
		case FRAGMENT_LOGIN_FB:
		case FRAGMENT_LOGIN:
			startWific();
			break;
			
		// On the main fragment, back first leaves whichever sub-screen flag is set, checked in the
		// order badges, market, search. Only with no flag set does it leave the activity.
		case FRAGMENT_MAIN:
			if (mBadgesScreen)
			{
				mBadgesScreen = false;
				showFragment(FragmentsID.FRAGMENT_MAIN);
			}
			else if (mMarketScreen)
			{
				mMarketScreen = false;
				showFragment(FragmentsID.FRAGMENT_MAIN);
			}
			else if (mSearchScreen)
			{
				mSearchScreen = false;
				showFragment(FragmentsID.FRAGMENT_MAIN);
			}
			else
				super.onBackPressed();
			break;
			
		case FRAGMENT_LIKE:
		case FRAGMENT_RATE:
			
			showFragment(FragmentsID.FRAGMENT_MAIN);
			break;
			
			
		// Like, rate and any other screen return to main.
		default:
			showFragment(FragmentsID.FRAGMENT_MAIN);
			break;
		}
	}
	
	@Override
	protected void onResumeFragments() 
	{
		super.onResumeFragments();
		
		// A null id means no fragment has been shown yet, as on first launch, so the flow starts
		// from the initial screen.
		FragmentsID frid = mEQFragmentManager.getLastFragmentID();
		
		if (frid == null)
			startWific();
	}
	
	public void startWific()
	{
		showFragment(FragmentsID.FRAGMENT_INITIAL);
	}

	public void checkGPS()
	{
		showFragment(FragmentsID.FRAGMENT_GPS);
	}
	
	public void acceptEula()
	{
		// The local flag is written with commit, a synchronous write. The server copy is saved in
		// the background and only when a user is signed in. userLogged checks both before showing
		// the policy screen again.
		mApplication.mPrefs.edit().putBoolean(Constants.PREFS_EULA_ACCEPTED, true).commit();
		
		//store on server
		ParseUser user = ParseUser.getCurrentUser();
		
		if (user != null)
		{
			user.put(Constants.USER_AGREE_EULA, true);
			user.saveInBackground();
		}
		
		showFragment(FragmentsID.FRAGMENT_FETCH_LOCAL);
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	/**
	 * Returns true only when the fragment manager exists and produced a fragment. showMainFragment
	 * treats false as "try again on resume".
	 */
	public boolean showFragment(final FragmentsID id)
	{
		Fragment fragment = null;
		if (mEQFragmentManager != null)
		{
			fragment = mEQFragmentManager.showFragment(id);
		}
		
		return fragment != null;
	}

	public EQFragmentManager getEQFragmentManager() {
		return mEQFragmentManager;
	}
	
	public boolean isGPSAvailable()
	{
		return mApplication.getLocationManager().isGPSEnabled();
	}
	
	public boolean isLocationServicesEnabled() {
			
			// Each provider check swallows its own exception and counts as disabled, so the result
			// is true when either the GPS or the network provider is on.
			boolean gps_enabled = false;
			boolean network_enabled = false;
			
			LocationManager lm = null;
	      
			if(lm==null)
			{
				lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			}
			
			try{
				gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			catch(Exception e){}
			
			try{
				network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			catch(Exception e){}
			
			return gps_enabled || network_enabled;
	}

	public boolean isNetworkAvailable()
	{
		return isNetworkAvailable(this);
	}
	
	public static LatLng convertToLatLng(Location location)
	{
		// Passes null through instead of building a LatLng from a missing location.
		return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
	}

	public static boolean isNetworkAvailable(final Context context) {
	
		// True only for an active network that reports connected. A null context or a missing
		// ConnectivityManager gives false.
		boolean connected = false;
		
		if (context != null)
		{
			ConnectivityManager connectivityManager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null)
			{
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
					connected = true;
			}
		}
		    
		    return connected;
	}
	
	public static boolean isNetworkAvailable(final Context context, final int type) {
	
		// Same as the one-argument form but asks about one network type. shouldDoAutoUpdate uses
		// it with TYPE_WIFI so automatic updates run only on Wi-Fi.
		boolean connected = false;
		
		if (context != null)
		{
			ConnectivityManager connectivityManager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null)
			{
				NetworkInfo netinfo = connectivityManager.getNetworkInfo(type);
				if (netinfo != null)
				{
					connected = netinfo.isConnected();
				}
			}
		}
		    
		    return connected;
	}
	
	public double getWifiMaxDistance()
	{
		// The distance is stored as an int preference and widened to double for the queries that
		// use it.
		return mApplication.mPrefs.getInt(Constants.PREFS_DISTANCE, Constants.DEFAULT_CUSTOM_DISTANCE);
	}
	
	public void onDialogDismissed() 
	{
		// Clears the flag that marks an error resolution in progress, so the saved state no longer
		// carries it.
		mResolvingError = false;
	}
	
	public LatLng getLastLatLng()
	{
		Location location = getCurrentLocation();
		// Returns null when the location manager has no fix yet.
		return location == null ? null : EQLocationManager.convertToLatLng(location);
	}
	
	public long getUpdateDurationAccordingLocation()
	{
		return mApplication.getLocationManager().getUpdateDurationAccordingLocation();
	}
	
	public Location getCurrentLocation()
	{
		return mApplication.getLocationManager().getCurrentLocation();
	}
	
	public ParseGeoPoint getCurrentGeoPoint()
	{
		LatLng loc = mApplication.getLocationManager().getCurrentLatLng();
		// Converts the manager's last position to a Parse geo point, or null when there is none.
		return loc == null ? null : new ParseGeoPoint(loc.latitude, loc.longitude);
	}
	
	public void checkVersion()
	{
		ParseConfig config = ParseConfig.getCurrentConfig();
		
		if (config != null)
		{
			// Extract some value from the config
			boolean bForce = config.getBoolean(Constants.CONFIG_FORCE_UPDATE);
			
			Number iLastVersion = config.getNumber(Constants.CONFIG_FORCE_UPDATE_LAST_VERSION);
			// A missing config value becomes 0, which the check below treats as "no forced
			// version".
			double dLastVer = iLastVersion == null ? 0 : iLastVersion.doubleValue();
						
			double dCurrentVer = getAppVersionDouble();
			
			if (bForce)
			{
				// A zero on either side skips the forced update, so an unparsable app version or a
				// missing config value falls through to the main screen. Example: app version 1.5
				// with config version 1.6 and the force flag on opens the force-update screen.
				if (dCurrentVer != 0 && dLastVer != 0 && dCurrentVer < dLastVer)
				{
					showForceUpdateFragment();
					
					return;
				}
			}
				
		}
		
		showMainFragment();
	}
	
	private void showForceUpdateFragment()
	{
		showFragment(FragmentsID.FRAGMENT_FORCE_UPDATE);
	}
	
	/**
	 * Decides between the like invitation, the rate invitation and the main fragment, in that
	 * order. Each invitation is offered at most once per process through MARKET_ACTION_AVAILABLE
	 * and once per user through the flags saved on the user.
	 */
	public void showMainFragment()
	{
		boolean bLike = mApplication.mPrefs.getBoolean(Constants.PREFS_LIKE, false);
        boolean bRate = mApplication.mPrefs.getBoolean(Constants.PREFS_RATE, false);
          
        boolean bOnline = isNetworkAvailable();
                
        int irun = mApplication.mPrefs.getInt(Constants.PREFS_RUN_APP, 0);
        
        ParseUser user = ParseUser.getCurrentUser();
        
        // The user's stored run count replaces the local preference when the user object has one.
        if (user != null && user.containsKey(Constants.USER_RUN_APP))
        {
        	irun = user.getNumber(Constants.USER_RUN_APP).intValue();
        }
        
        // The like invitation needs a connection, a run count above RUN_2_LIKE and no invitation
        // yet in this process. A stored "invited" flag on the user replaces the local preference.
        if (bOnline && irun > Constants.RUN_2_LIKE && MARKET_ACTION_AVAILABLE)
        {
	        if (user != null && user.containsKey(Constants.USER_INVITED_TO_LIKE))
	        {
	        	bLike = user.getBoolean(Constants.USER_INVITED_TO_LIKE);
	        }
	        
	        // The invitation needs a signed-in user. The user is marked as invited and saved
	        // before the screen is shown, so it is not offered again even if the app closes right
	        // away.
	        if (user != null && (!bLike))
	        {
	        	MARKET_ACTION_AVAILABLE  = false;
	        	user.put(Constants.USER_INVITED_TO_LIKE, true);	        	
	        	ParseDBHelper.parseSaveUser(user);
	        	
	        	showFragment(FragmentsID.FRAGMENT_LIKE);
	        	
        		return;
        	}
        }
        
        // Same pattern for the rate invitation, which also records the app version the user was
        // asked about.
        if (bOnline && irun > Constants.RUN_2_RATE  && MARKET_ACTION_AVAILABLE)
        {
	        if (user != null && user.containsKey(Constants.USER_INVITED_TO_RATE))
	        {
	        	bRate = user.getBoolean(Constants.USER_INVITED_TO_RATE);
	        }
	        
	        if (user != null && (!bRate))
	        {
	        	MARKET_ACTION_AVAILABLE  = false;	        	
	        	user.put(Constants.USER_INVITED_TO_RATE, true);
	        	user.put(Constants.USER_RATED_VERSION, getAppVersion());
	        	ParseDBHelper.parseSaveUser(user);
	        	
	        	showFragment(FragmentsID.FRAGMENT_RATE);
	        	
        		return;
        	}
        }
        
        // The main fragment may not be showable yet, for example before the fragment manager can
        // attach it. The pending flag lets onResume retry.
        if (!showFragment(FragmentsID.FRAGMENT_MAIN))
			mbStartPending = true;
	}
	
	public void checkUser(final OnFinishListener onFinishListener)
	{
		//when user fails to login, it is still new user. So here will be check if current user is null.
		ParseUser currentUser = ParseUser.getCurrentUser();
		
		// A signed-in user gives true. A null current user is reported as false, and the listener
		// must not be null.
		onFinishListener.onFinish(currentUser != null);
	}
	
	public void userLogged(final boolean bSignUp, final ParseUser user, final boolean bLogged)
	{
		ParseUser userToUse = user;
		
		// With no user from any login path, an account is built from random strings: a
		// 10-character username, a 10-character password and an email address of random parts,
		// with the device country.
		if (userToUse == null)
		{//user failed to create account through one of login types, so try to create account with random data
			userToUse = ParseDBHelper.createUser(null, 
					Utils.randomString(10), 
					Utils.randomString(10), 
					Utils.randomString(8) + "@" + Utils.randomString(5) + ".ccz",
					getCountryNotNull());
		}
		else
		{
			// The username is remembered only for a user that came from a real login.
			mApplication.mPrefs.edit().putString(Constants.PREFS_LAST_USERNAME, userToUse.getUsername()).apply();
		}
		
		// Shows connected or not connected status; when logged in, the view blinks and then hides.
		refreshConnectionStatus(bLogged);
		
		boolean bBoughtFree = false;
        boolean bBoughtExtra = false;
        
        // Purchase flags are read from the user. A missing key counts as not bought, and the
        // result goes to the product's in-app feature state.
        if (userToUse.containsKey("koupilFreeSite"))
        	bBoughtFree = userToUse.getBoolean("koupilFreeSite");
        
        if (userToUse.containsKey("koupilExtraSite"))
        	bBoughtExtra = userToUse.getBoolean("koupilExtraSite");

        mApplication.mProduct.setInAppProducts(this, bBoughtFree, bBoughtExtra, true);
           
		boolean bAcceptEula = userToUse.getBoolean(Constants.USER_AGREE_EULA);
        // The policy screen appears only when neither the local preference key exists nor the
        // user's server flag is set. Either one is enough to go straight to fetching local data.
        if (!mApplication.mPrefs.contains(Constants.PREFS_EULA_ACCEPTED) && !bAcceptEula)
        {
        	showFragment(FragmentsID.FRAGMENT_POLICY);
        }
        else
        	showFragment(FragmentsID.FRAGMENT_FETCH_LOCAL);
	}

	private void refreshConnectionStatus(final boolean bLogged) {
		// Posted to the UI thread so login callbacks can call it from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ivConnection.setVisibility(View.VISIBLE);
				
				if (ivConnection instanceof TextView)
					((TextView)ivConnection).setText(bLogged ? getString(R.string.h_connected) : getString(R.string.h_no_connected));
				
				if (bLogged)
					startLoggedAnimation(ivConnection);
			}

		});
	}
	
	private void startLoggedAnimation(final View tv) {
		Animation startAnimation;
		// The blink animation's end listener hides the view, so the connected status shows only
		// briefly.
		startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);

		startAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				tv.setVisibility(View.GONE);
			}
		});
		tv.startAnimation(startAnimation);
	}
	
	public void onGooglePlusConnected(final String accountEmail) 
	{
		// A null account only shows the sign-in error. Otherwise the login type is stored, a
		// non-cancellable wait dialog opens, and each of the three outcomes below dismisses it.
		if (accountEmail == null)
		{
        	Toast.makeText(this, getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();
    	}
		else
		{
			//just send a flag to distinguish plus sign in
			mApplication.mPrefs.edit().putString(Constants.PREFS_KEY_LAST_LOGIN_TYPE, 
					Constants.getLoginTypeString(Constants.LOGIN_TYPE.TYPE_GPLUS)).commit();
	        
			final ProgressDialog progressDialog = new ProgressDialog(this);
			
			progressDialog.setMessage(getString(R.string.wait));
			progressDialog.setCancelable(false);
			
			progressDialog.show();
			
	        //TODO optimize this query
			int index = accountEmail.indexOf("@gmail.com");
			
			final String accountName = index > 0 ? accountEmail.substring(0, index) : accountEmail;
	        
	        ParseQuery<ParseUser> query = ParseUser.getQuery();
			
	        // Both conditions must match, so an existing user is found only when the email and the
	        // derived username both agree.
	        query.whereEqualTo("email", accountEmail);
			
			query.whereEqualTo("username", accountName);
			
			query.findInBackground(new FindCallback<ParseUser>() {
				
				@Override
				public void done(final List<ParseUser> objects, ParseException e) {
					if (e == null)
					{
						if (objects != null && objects.size() > 0)
						{
							Log.e("login", "account has been found: " + objects.get(0).getUsername());
							
							// A matching user is logged in with the password derived from the
							// account name. A login error is shown but still leads into
							// userLogged, marked as not logged.
							tryToLog(accountName, new ParseDBHelper.LoginListener() {
								
								@Override
								public void done(ParseUser user, ParseException ex) {
									if (ex != null)
									{
										handleParseException(ex);
										userLogged(false, user, false);
									}
									else
										userLogged(false, user, true);
									
									progressDialog.dismiss();
								}
							});
						}
						else
						{
							Log.e("login", "account not found");
							
							// No match: the current session is dropped and a new account is signed
							// up with the derived password. userLogged runs whether sign-up
							// succeeds or fails, and only the connected flag differs.
							ParseUser.logOut();
							
		        			final ParseUser user = ParseDBHelper.createUser(null, accountName, ParseDBHelper.generate(accountName), accountEmail, getCountryNotNull());
		        			
		        			user.signUpInBackground(new SignUpCallback() {
								
								@Override 
								public void done(ParseException e) {
									if (e == null)
										userLogged(true, user, true);
									else
										userLogged(true, user, false);
									
									progressDialog.dismiss();
								}
							});
						}
						
					}
					else
					{
						// The query itself failed, so a user object is built locally and passed on
						// as not logged, without sign-up.
						progressDialog.dismiss();
						final ParseUser user = ParseDBHelper.createUser(null, accountName, ParseDBHelper.generate(accountName), accountEmail, getCountryNotNull());
						userLogged(false, user, false);
					}
					
				}
			});
			
		}
  
	}

	protected void tryToLog(final String accountName, final ParseDBHelper.LoginListener loginListener) {
		// The password comes from ParseDBHelper.generate on the account name. It must match the
		// derivation used at sign-up in onGooglePlusConnected or the login fails.
		String pass = ParseDBHelper.generate(accountName);
		
		ParseUser.logInInBackground(accountName, pass, new LogInCallback() {
			
			@Override
			public void done(ParseUser user, ParseException e) {
				loginListener.done(user, e);
			}
		});
		
	}
	
	public void userLogin(final boolean bCreateAcc, final ParseUser user, final Constants.LOGIN_TYPE loginType)
	{
    	//just send a flag to distinguish plus sign in
		mApplication.mPrefs.edit().putString(Constants.PREFS_KEY_LAST_LOGIN_TYPE, Constants.getLoginTypeString(loginType)).commit();

		// Stores the login type, optionally turns the given user into a full account with the
		// device country, and continues through userLogged. isNew tells userLogged whether the
		// account was just created.
		ParseUser userToUse = user;
		
		if (bCreateAcc)
		{
			userToUse = ParseDBHelper.createUser(user, null, null, null, getCountryNotNull());
			
			userToUse.getEmail();
		}
		
		userLogged(userToUse.isNew(), userToUse, true);
	}
	
	private void userLoggedThroughGPlus(final Bundle dataBundle)
	{
		Toast.makeText(this, "User is connected!", Toast.LENGTH_LONG).show();
		
		ParseUser.logOut();
	}

	public void showWifiDetails(final WifiItem wifiItem, final boolean bShowOnMap, final boolean bIncludeChangePosition)
	{
		if (wifiItem != null)
		{
			// Extra networks need the extended-networks feature. Without it the market for extra
			// products opens instead of the details.
			if (wifiItem.bExtraNetwork && !mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS))
				askForMarket();
			else
				mEQFragmentManager.showWifiDetailDialog(wifiItem, bShowOnMap, bIncludeChangePosition, null);
		}
	}

	public void showWifiTechnicalDetails(final WifiItem wifiItem)
	{
		if (wifiItem != null)
		{
			mEQFragmentManager.showWifiTechnicalDetailDialog(wifiItem);
		}
	}
	
	private void askForMarket() {
		// Opens the market with the extra product selected, through the main fragment.
		goToMarket(true);
	}
	
	public void showRedeemDialog()
	{
		mEQFragmentManager.showRedeemDialog();
	}
	
	public void connectToWifi(final PasswordItem item, final String ssid, final boolean bNoPass)
	{
		if (item != null)
		{
			// The password is put on the clipboard before Wi-Fi is touched, so the user can paste
			// it even if the automatic setup below fails.
			if (item.pass != null)
				copyPassToClipbard(item.pass);
		
			boolean resWifi = false;
			// Turning Wi-Fi on can throw or return false. Both end in the "turn Wi-Fi on" message
			// instead of a connection attempt.
			try{
				resWifi = mApplication.mWifiManager.setWifiEnabled(true);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    
		    if (!resWifi)
		    {
		    	Toast.makeText(this, getString(R.string.turn_wifi_on), Toast.LENGTH_SHORT).show();
		    }
		    else
		    {
		    	// The network must be in the current scan results, since its security type, read
		    	// from the scan result, decides how the configuration is built.
		    	ScanResult wf = mApplication.searchActiveWiFi(ssid);
				
				if (wf != null)
				{
					String networkTypeString = WifiConfigManager.getSecurityNetworkTypeString(wf);
	    			WifiConfigManager.configure(mApplication.mWifiManager, ssid, item.pass, networkTypeString);
				    Toast.makeText(this, getString(R.string.connecting_to_wifi), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Not in range: the message depends on whether the network has no password.
					Toast.makeText(this, 
							getString(bNoPass ? R.string.connected_to_wifi_not_found_no_pass : R.string.connected_to_wifi_not_found), 
							Toast.LENGTH_LONG).show();
				}
		    }
		}
	}
	
	@SuppressLint("NewApi")
	public void copyPassToClipbard(final String pass) 
	{
		// Below API 11 only the older text clipboard service exists. Newer devices get a ClipData
		// item through the content clipboard.
		if (Build.VERSION.SDK_INT < 11)
		{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(pass);
		}
		else
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied Text", pass);
			clipboard.setPrimaryClip(clip);
		}
	}

	public void onWifiConnected(WifiInfo wifiInfo) 
	{
	}

	public void showWifiMenu(final WifiItem wifiItem, final boolean bChangePosition)
	{
		mEQFragmentManager.showWifiModifyDialog(wifiItem, bChangePosition);
	}
	
	public void showWifiRename(final WifiItem wifiItem)
	{
		mEQFragmentManager.showWifiRenameDialog(wifiItem);
	}

	public void showDescRename(final WifiItem wifiItem)
	{
		mEQFragmentManager.showDescRenameDialog(wifiItem);
	}

	public void showWifiAddPassword(final WifiItem wifiItem)
	{
		mEQFragmentManager.showWifiAddPasswordDialog(wifiItem);
	}

	/*
	 * Sends the user's rating of a password, unless the user has already rated it
	 */
	public void ratePassword(final PasswordItem item, final WifiItem wifiItem, final PassAdapter.ButtonType action)
	{
		// A null item or network, no signed-in user, or an earlier rating of the same password
		// ends here without a message.
		if (item == null || wifiItem == null)
			return;
		
		ParseUser user = ParseUser.getCurrentUser();
		
		if (user == null || userAlreadyRated(user, item))
			return;
		
		// The rating is recorded for the user first and then sent to the server, and only when a
		// connection exists. Offline, checkConnection shows its own message.
		if (checkConnection(true))
		{
			mApplication.userRatedPassword(user, item);
			
			Toast.makeText(this, getString(R.string.post_rate_pass), Toast.LENGTH_LONG).show();
			
			mApplication.mParseDBHelper.ratePassword(item, wifiItem, action, this);
		}	
	}
	
	private boolean userAlreadyRated(final ParseUser user, PasswordItem item) 
	{
		// Empty or null passwords are never counted as rated, so an empty entry in the stored list
		// cannot match.
		if (item.pass == null || item.pass.isEmpty())
			return false;
		
		String packed = mApplication.mPrefs.getString(Constants.PREFS_RATED_WIFI, "");
		// Rated passwords are kept as one semicolon-separated preference. For example, with
		// "abc;def" stored, rating "def" again is refused.
		String[] parts = packed.split(";");

		for(int i = 0; i< parts.length; i++) { 
			
			if (parts[i] == null)
				continue;
			
	    	if (parts[i].equals(item.pass))
	    		return true;
	    }
		
		return false;
	}
	
	public void suggestToDeleteNetwork(final WifiItem wifiItem) 
	{
		if (wifiItem == null)
			return;

		mEQFragmentManager.showSuggestToDeleteDialog(wifiItem);
	}
	
	public void renameSSID(final WifiItem wifiItem, final String ssid)
	{
		if (wifiItem == null || ssid == null)
			return;
		
		// The local item is renamed even when the user may not edit or is offline. Only the server
		// update is gated.
		wifiItem.ssid = ssid;
		
		if (WificApp.canUserEdit())
		{
			if (checkConnection(true))
				mApplication.mParseDBHelper.updateSSID(wifiItem, ssid, this);
		}
	}
	
	public void renameDesc(final WifiItem wifiItem, final String desc)
	{
		if (wifiItem == null || desc == null)
			return;
		
		// As with the SSID, the description changes locally first and reaches the server only with
		// edit rights and a connection.
		wifiItem.name = desc;
		
		if (WificApp.canUserEdit())
		{
			if (checkConnection(true))
				mApplication.mParseDBHelper.updateDesc(wifiItem, desc, this);
		}
	}
	
	public int addPassword(final WifiItem wifiItem, final String pass)
	{
		// Returns a string resource id for the caller to show: 0 when nothing was done,
		// pass_exists for a duplicate, otherwise whatever the database helper returns.
		int resId = 0;
		
		if (wifiItem == null || pass == null)
			return resId;
		
		// The list is created before the duplicate check so passExists never sees a null list.
		if (wifiItem.passwords_list == null)
		{
			wifiItem.passwords_list = new ArrayList<PasswordItem>();
		}
		
		if (wifiItem.passExists(pass))
		{
			return R.string.pass_exists;
		}
		
		
		if (WificApp.canUserEdit())
		{
			if (checkConnection(true))
				resId = mApplication.mParseDBHelper.addPassword(wifiItem, pass, this);
		}
		
		return resId;
	}
	
	public static void showProgressDialog(final FragmentActivity activity)
	{
		// Only the first caller creates the dialog. Later calls only raise the count.
		if(progressDialog == null) {
			progressDialog = ProgressDialog.show(activity, "", "");
		}
		progressDialogCount++;
	}

	public static void hideProgressDialog(final FragmentActivity activity)
	{
		// The count drops on each call, but the dialog closes at once, even if other callers
		// raised the count.
		progressDialogCount--;
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	public static WifiInfo getCurrentWifiInfo(final Context context) 
	{
		final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		final NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// Connection info is returned only when the Wi-Fi network reports connected and its
		// normalized SSID is not empty. Otherwise the result is null.
		if (networkInfo.isConnected())
		{
		    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		    if (connectionInfo != null && !TextUtils.isEmpty(getSSID(connectionInfo)))
		    {
		        return connectionInfo;
		    }
		}
		
		return null;
	}
	
	/**
	 * @return 2 if the network was the last one saved, 1 if a known network close to the location matches, otherwise 0
	 */
	public int checkCurrentWifiExist(final WifiInfo info, final LatLng loc) 
	{
		// Checks, in order: the SSID saved last, then stored networks with the same BSSID near the
		// location, then stored networks with the same SSID near it.
		if (info == null || loc == null)
			return 0;
		
		String ssid = getSSID(info);
		
		//do not show wifi if already exits or was recently added
		String lastSavedNetworkSSID = getLastSavedNetworkSSID();
		// A different SSID clears the remembered one, so the result 2 is given only while the
		// device stays on the network it just saved.
		if (!lastSavedNetworkSSID.isEmpty())
		{
			if (lastSavedNetworkSSID.equals(ssid))
				return 2;
			
			setLastSavedNetworkSSID("");
		}
		
		// A match by hardware address counts only when the stored position is within
		// MAX_DISTANCE_TO_TEST_DUPLICATES kilometres of the given location.
		ArrayList<WifiItem> netsToCheck = mApplication.mParseDBHelper.getNetworksWithBSSID(info.getBSSID());
		
		if (netsToCheck != null && !netsToCheck.isEmpty())
		{
			for (int j = 0; j < netsToCheck.size(); j++) 
			{
				WifiItem item = netsToCheck.get(j);
				
				if (item == null)
					continue;
				
				if (isClose(item.geopoint, loc))
					return 1;
			}
		}
		
		//if user didn't find registered network with BSSID, search network with same name
		if (ssid != null)
		{
			// Networks with no BSSID match are then looked up by name, using the same distance
			// rule.
			netsToCheck =  mApplication.mParseDBHelper.getNetworksWithSSID(ssid);
			
			if (netsToCheck != null && !netsToCheck.isEmpty())
			{
				for (int j = 0; j < netsToCheck.size(); j++) 
				{
					WifiItem item = netsToCheck.get(j);
					
					if (item == null)
						continue;
					
					if (isClose(item.geopoint, loc))
						return 1;
				}
			}
		}
		
		return 0;
	}
	
	public static String getSSID(final WifiInfo info) 
	{
		// A null info gives an empty string. The platform often returns the SSID in quotes, which
		// normalize strips, so "\"Cafe\"" becomes "Cafe".
		return info == null ? "" : WificActivity.normalize(info.getSSID());
	}

	private boolean isClose(final ParseGeoPoint geo1, final ParseGeoPoint geo2) 
	{
		// False when either point is missing. Otherwise true only for a distance strictly below
		// the duplicate-test limit, in kilometres.
		return geo1 != null && geo2 != null ? geo1.distanceInKilometersTo(geo2) < Constants.MAX_DISTANCE_TO_TEST_DUPLICATES : false; 
	}
	private boolean isClose(final ParseGeoPoint geo1, final LatLng pos) 
	{
		if (geo1 == null || pos == null)
			return false;
		
		// The LatLng is turned into a geo point so both overloads measure distance the same way.
		ParseGeoPoint geo2 = new ParseGeoPoint(pos.latitude, pos.longitude); 
		
		return geo1.distanceInKilometersTo(geo2) < Constants.MAX_DISTANCE_TO_TEST_DUPLICATES; 
	}
	
	private void setLastSavedNetworkSSID(final String ssid)	{
		if (mApplication == null || mApplication.mPrefs == null)
			return;

		// Stored with commit, so checkCurrentWifiExist sees the value as soon as this returns.
		mApplication.mPrefs.edit().putString(Constants.PREFS_LAST_SSID_ADDED, ssid).commit();
	}
	
	private String getLastSavedNetworkSSID()	{
		// An empty string means no network is remembered, and that is also the result when the
		// application or its preferences are missing.
		if (mApplication != null && mApplication.mPrefs != null)
			return mApplication.mPrefs.getString(Constants.PREFS_LAST_SSID_ADDED, "");

		return "";
	}

	/** 
	 * @return true if the network is being saved in background or was already added by the user, false if it was rejected
	 */
	public boolean saveWifiNetwork(final WifiInfo info, final String udesc, final String upass, final LatLng loc, final ParseUser user)	{

		// Refused without a user, without edit rights, or with an SSID shorter than
		// MIN_SSID_LENGTH.
		if (user == null)
			return false;
		
		if (!WificApp.canUserEdit())
			return false;
		
		String ssid = getSSID(info);
		
		if (ssid == null || ssid.length() < Constants.MIN_SSID_LENGTH)
			return false;
		
		// Forbidden SSID and BSSID pairs are rejected with a message.
		if (Tools.isForbidden(ssid, info.getBSSID()))
		{
			Toast.makeText(this, getString(R.string.is_forbidden), Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Remembered before the save starts, so checkCurrentWifiExist stops offering this network
		// at once. A failed save clears it again.
		setLastSavedNetworkSSID(ssid);
		
		//TODO synchronize
		if (mApplication.didUserAddNetwork(info.getBSSID()))
		{
			// Already added by this user: reported as success without saving a second copy.
			return true;
		}

		// upass must not be null. An empty password marks the network as open and stores no
		// password list.
		boolean bNoPass = upass.isEmpty();
		
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.wait));
		pd.setCancelable(false);
		pd.show();

		// The geocoder may ask a server, so the country is looked up, and the network saved, off the
		// UI thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String country = getCountryFromLatLng(loc.latitude, loc.longitude);
				String query;
		
				// The country picks the Parse class. A supported code such as "DE" gives
				// QUERY_PREFIX plus "DE", and an empty or unsupported one gives QUERY_JINE.
				if (country == null || country.isEmpty() || !Tools.isSupportedCountry(country, true))
					query = Constants.QUERY_JINE;
				else
					query = Constants.QUERY_PREFIX + country;
		
				final ParseObject net = new ParseObject(query);
		
				net.put(Constants.NET_BSSID, info.getBSSID());
				net.put(Constants.NET_GEOPOINT, new ParseGeoPoint(loc.latitude, loc.longitude));
				net.put(Constants.NET_SSID, ssid);
				net.put(Constants.NET_EXTRA, false);
				net.put(Constants.NET_LAST_UPDATE, new Date());
				net.put(Constants.NET_COUNTRY, country);
		
				net.put(Constants.NET_NO_PASS, bNoPass);
		
				if (bNoPass == false)
				{
					// Passwords are stored as a list of maps. A new network starts with one entry
					// holding the password and zero positive and negative votes.
					Map<String, Object> mapa = new HashMap<String, Object>();
			
					mapa.put(Constants.KEY_PASS, upass);
					mapa.put(Constants.KEY_VOTES_POS, 0);
					mapa.put(Constants.KEY_VOTES_NEG, 0);
			
					List<Map<String, Object>> passwords = new ArrayList<Map<String, Object>>();
					passwords.add(mapa);
			
					net.put(Constants.NET_PASSWORDS, passwords);
				}
		
				net.put(Constants.NET_NAME, udesc);
				net.put(Constants.NET_TO_DELETE, 0);
				net.put(Constants.NET_USER_ID, user.getObjectId());
				net.put(Constants.NET_USER_NAME, user.getUsername());
				net.put(Constants.NET_WIFI_ADDED_BY_USER, true);
		
		
				net.saveInBackground(new SaveCallback() {
			
					@Override
					public void done(ParseException e) {
			
						if (e != null)
						{
							e.printStackTrace();
							// Not saved: the network is not remembered as added, the user is told why
							// and the add screen shows its form again.
							setLastSavedNetworkSSID("");
							handleParseException(e);
							if (mAddWifiFragment != null)
								mAddWifiFragment.updateFragment();
						}
						else
						{
						    // The follow-up bookkeeping runs on its own thread, and the
						    // application must still exist when it runs.
						    new Thread(new Runnable() {
						
								@Override
								public void run() {
						    		if (mApplication != null)
						    		{
										mApplication.userAddedNetwork(info, net, WificActivity.this);
						    		}
								}
							}).start();
						}
						// The wait dialog closes after either outcome, which keeps it up for both
						// the geocoder lookup and the save.
						pd.dismiss();
					}
				});
			}
		}).start();
		
		// True means the save was started, not that it finished. The result arrives later through
		// the save callback.
		return true;
	}
 	
	/*
	 * Returns current version of Wific
	 */
	public double getAppVersionDouble()
	{
		String appVersion = getAppVersion();
		double dCurrentVer;
	
		try
		{
			// The version name must parse as a double. "1.2" gives 1.2, while "1.2.3" or the
			// unknown-version string throws and gives 0, which checkVersion treats as "do not
			// force".
			dCurrentVer = Double.valueOf(appVersion);
		}
		catch (NumberFormatException e){
			
			if (e != null)
				e.printStackTrace();
			
			dCurrentVer = 0;
		}
		
		return dCurrentVer;
	}
	
	/*
	 * Returns current version of Wific
	 */
	public String getAppVersion()
	{
		PackageInfo pInfo = null; 
		try {
			// A missing package gives the "unknown" string instead of null.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return pInfo != null ? pInfo.versionName : getString(R.string.unknown);
	}

	public List<String> shouldDoAutoUpdate(final List<String> usercountryqueries)
	{
		ArrayList<String> result = new ArrayList<String>();
		
		// Returns an empty list when preferences or the country list are missing, when an update
		// is running, or when Wi-Fi is not connected.
		if (mApplication.mPrefs == null || usercountryqueries == null || usercountryqueries.isEmpty() || mApplication.mParseDBHelper.IsUpdateStarted() || !isNetworkAvailable(this, ConnectivityManager.TYPE_WIFI))
			return result;
		
		long now = System.currentTimeMillis();
		String country;
		for (int i = 0; i < usercountryqueries.size(); i++) 
		{
			country = usercountryqueries.get(i);
			if (country == null || country.isEmpty())
				continue;
			
			// Each country has its own timestamp key, built from PREFS_KEY_LAST_UPDATE_COUNTRY
			// plus the country. A country is due when it was never updated, or when its last
			// update plus UPDATE_TIME lies before now.
			long lastupdate = mApplication.mPrefs.getLong(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + country, 0);
			
			// update countries not updated during the last day
			if (lastupdate == 0 || lastupdate + Constants.UPDATE_TIME < now)
				result.add(country);
		}
		
		return result;
	}
	
	public WificApp getWificApplication() {
		return mApplication;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Returning false keeps the options menu from ever showing.
		return false;
	}

	public void removeNetworkLocal(final WifiItem item)
	{
		// The local removal and the list reloads run off the UI thread. The adapters, badges and
		// badge screen are then refreshed on the UI thread, and only if the activity is not
		// finishing.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		
				if (mApplication != null && mApplication.mParseDBHelper != null)
				{
					mApplication.mParseDBHelper.removeFromLocal(item);
					
					// The close list is recomputed from the current position with the distance and
					// features now in force, so the removed network drops out of it.
					mApplication.mParseDBHelper.getCloseToWifiList(getCurrentGeoPoint(), 
							getWifiMaxDistance(), 
							mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS), 
							mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS)
							);
					
					mApplication.mParseDBHelper.updateMyWifiList();
					
					if (WificActivity.this == null || WificActivity.this.isFinishing())
			    		return;
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							if (WificActivity.this == null || WificActivity.this.isFinishing())
					    		return;
							
							refreshAdapters(null);
							
							mApplication.mProduct.updateBadges(WificActivity.this);
							
							refreshBadgeFragment();
						}
					});
				}
			}
		}).start();
		
		
	}
	
	public void setClosestWifiAdapter(final WifiAdapter adapter) {
		this.mClosestWifiAdapter = adapter;
	}

	public void setMyWifiAdapter(final WifiAdapter adapter) {
		this.mMyWifiAdapter = adapter;
	}
	
	public void setMapFragment(final MapFragment mapFragment) {
		this.mMapFragment = mapFragment;
	}
	
	public void setAddWifiFragment(final AddWifiFragment addWifiFragment) {
		this.mAddWifiFragment = addWifiFragment;
	}
	
	public void refreshAdapters(final Location location)
	{
		
		if (this == null || isFinishing())
    		return;
		
		
    	// The close list is capped at MAX_ITEMS_WIFI_ADAPTER and pushed into its adapter on the
    	// calling thread. The user's own list is posted to the UI thread.
    	ArrayList<WifiItem> list = mApplication.mParseDBHelper.getCloseWifiList(Constants.MAX_ITEMS_WIFI_ADAPTER);
    	if (mClosestWifiAdapter != null && list != null)
        {
	        	mClosestWifiAdapter.updateList(list);
	        	mClosestWifiAdapter.notifyDataSetChanged();
    	}
    	
    	if (mMyWifiAdapter != null)
    	{
    		runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mMyWifiAdapter != null)
			    	{
						mMyWifiAdapter.updateList(mApplication.mParseDBHelper.getMyWifiList());
			        	mMyWifiAdapter.notifyDataSetChanged();
			    	}
				}
			});
    	}
    	
    	// The add screen and the map refresh as well. With a location, the map centres on it.
    	// Without one, it only redraws its markers.
    	if (mAddWifiFragment != null)
    		mAddWifiFragment.updateFragment(); 
    	
    	if (mMapFragment != null)
    	{
    		if (location != null)
    			mMapFragment.onPositionAcquired(new LatLng(location.getLatitude(), location.getLongitude()));
    		else
    			mMapFragment.refreshMarkers();
    	}
	}

	public void startIntent(final String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri u = Uri.parse(url);
		// No app that can open the URI gives a browser-not-found message instead of an exception.
		try{
			intent.setData(u);
			startActivity(intent);
		}catch(ActivityNotFoundException e){
			Toast.makeText(this, getString(R.string.browser_not_found), Toast.LENGTH_SHORT).show();
		}
	}

	public void handleParseException(final ParseException e)
	{
		String message = null;
		
		if (e != null)
		{
			Log.e("login", e.getCode() + ": " + e.getMessage(), e);
			// An unknown-host cause means no network access. Otherwise the trimmed exception
			// message is shown, and a blank message becomes the sign-in error. A null exception
			// shows nothing.
			message = (e.getCause() instanceof UnknownHostException) ? getString(R.string.nonetaccess) : (e.getMessage() == null ? null : e.getMessage().trim());
			
			if (message == null || message.isEmpty())
				message = getString(R.string.error_sign_in);
		}
		
		if (message != null)
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	public static String getUserCountrySIM(final Context context) 
	{
		try {
			final TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			// The SIM country is used when it is exactly two letters. Otherwise the network
			// country is tried, except on CDMA phones. Any exception, such as a missing telephony
			// service, gives null.
			if (simCountry != null && simCountry.length() == 2) {
				return simCountry.toUpperCase(Locale.US);
			} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				final String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) {
					return networkCountry.toUpperCase(Locale.US);
				}
			}
		} 
		catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public String getCountryFromLatLng(final double latitude, final double longitude) 
	{
		String res = null;
		
		try{
			Geocoder geocoder; 
			List<Address> addresses;
			geocoder = new Geocoder(this, Locale.getDefault());

			// Asks for one address at the position. The first result's country code is
			// upper-cased. A failure, including a null code, leaves the result null.
			addresses = geocoder.getFromLocation(latitude, longitude, 1);

			if (addresses != null && addresses.size() > 0)
			{
				res = addresses.get(0).getCountryCode().toUpperCase(Locale.US);
			}
		}
		catch(Exception e)
		{
			
		}
		
		// Anything but a two-letter code falls back to the SIM, network or locale country.
		if (res == null || res.length() != 2)
			res = getUserCountry(this);
		
		return res;
	}
	
	public static String getUserCountry(final Context context) {
		String country = getUserCountrySIM(context);
		// A two-letter SIM or network code is used as is. Otherwise the locale's country is used,
		// and the result is upper-case and never null.
		if (country != null && country.length() == 2)
		{
			//already upper case
		}
		else
			country = context.getResources().getConfiguration().locale.getCountry();
	   
	    return country == null ? "" : country.toUpperCase(Locale.US);
	}

	public String getCountry()
	{
		// Last stored country, with the "XX" default when none was saved.
		return mApplication.mPrefs.getString(Constants.PREFS_LAST_COUNTRY, "XX");
	}
	
	public String getCountryNotNull()
	{
		String country = getUserCountry(this);
		
		// The device's country wins when it is two letters. A locale with no country gives "", and
		// then the stored value is used.
		if (country == null || country.length() != 2)
		{
			country = getCountry();
		}

		return country;
	}
	
	/*
	 * Strips trailing line breaks and surrounding quotes
	 */
	public static String normalize(String name)
	{
		if (name == null)
			name = "";
		else
		{
			// Trailing newlines go first, then matching quotes are peeled from both ends in a
			// loop. For example "\"Home\"\n" becomes "Home". A name with a quote at only one end
			// is kept as is.
			while (name.endsWith("\n"))
			{
				name = name.substring(0, name.length()-1);
			}
			
			while (name != null && name.startsWith("\"") && name.endsWith("\""))
			{
				name = name.substring(1, name.length() - 1);
			}
		}
		
		return name;
	}
	
	public static void saveUserCountries(final WificActivity activity, final List<String> checkedCountries)
	{
		if (activity == null || checkedCountries == null || activity.mApplication == null || activity.mApplication.mPrefs == null)
			return;
	
		String pref = "";
		
		for (int i = 0; i < checkedCountries.size(); i++) 
		{
			// The countries are joined with semicolons and no trailing separator, so ["CZ","DE"]
			// becomes "CZ;DE" and an empty list becomes "".
			pref += checkedCountries.get(i) + (i < checkedCountries.size() -1 ?  ";" : "");
			
		}
		
		String last = activity.mApplication.mPrefs.getString(Constants.PREFS_LAST_COUNTRIES, "");
		
		// Written only when the joined value differs from what is stored, which avoids a needless
		// commit.
		if (last != null && !last.equals(pref))
		{
			activity.mApplication.mPrefs.edit().putString(Constants.PREFS_LAST_COUNTRIES, pref).commit();
		}
	}

	/*
	 * Load country queries registered by user. Returns null when the activity or its preferences are missing
	 */
	public static List<String> loadUserCountries(final WificActivity activity)
	{
		if (activity == null || activity.mApplication == null || activity.mApplication.mPrefs == null)
			return null;
		
		String pref = activity.mApplication.mPrefs.getString(Constants.PREFS_LAST_COUNTRIES, "");
		
		// With no stored countries, the signed-in user's server list is used, or an empty list
		// when the user has none.
		if (pref == null || pref.isEmpty())
		{
			ParseUser user = ParseUser.getCurrentUser();
			
			if (user != null)
			{
				List<String> list = user.getList(Constants.USER_COUNTRIES);
	        
				if (list == null)
					list = new ArrayList<String>();
				
				return list; 
			}
		}
				
		String[] countries;
		List<String> res = new ArrayList<String>();
		
		if (pref != null && !pref.isEmpty())
		{
			// Splits the semicolon list written by saveUserCountries back into single codes.
			countries = pref.split(";");
			res.addAll(Arrays.asList(countries));
		}
		
		return res;
	}
	
	public ArrayList<String> getCountriesQuery(final List<String> checkedCountries)
	{
		ArrayList<String> queries = new ArrayList<String>();
		
		if (checkedCountries != null && !checkedCountries.isEmpty())
		{
			for (int i = 0; i < checkedCountries.size(); i++) 
			{//add regular countries
				// Each code becomes a Parse class name by adding QUERY_PREFIX. Null or empty input
				// gives an empty list.
				queries.add(Constants.QUERY_PREFIX + checkedCountries.get(i));
			}
		}
		
		return queries;
	}

	public List<String> getUserCountriesQuery(final boolean bIncludeCurrentCountryWhenEmpty)
	{
		ArrayList<String> queries = getCountriesQuery(loadUserCountries(this));
		
		// With no saved countries and the flag set, the device's own country is used so that at
		// least one query exists.
		if (bIncludeCurrentCountryWhenEmpty && queries.isEmpty())
		{
			String country = getCountryNotNull();
			if (country != null && country.length() == 2)
				queries.add(Constants.QUERY_PREFIX + country);
		}
		
		return queries;
	}
	
	public boolean checkConnection(final boolean bShowMessage)
	{
		final boolean bOnline = isNetworkAvailable();
		
		if (!bOnline && bShowMessage)
		{
			// The message is posted to the UI thread, so callers on background threads may use
			// this too.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(WificActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
				}
			});
		}
		
		return bOnline;
	}
	
	public void checkLocalDB()
	{
		// The local database check runs on its own thread. The helper gets this activity to report
		// back to.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
					mApplication.mParseDBHelper.checkLocalDB(WificActivity.this);
		}
		}).start();
		
	}
	
	public void createLocalDB(final DownloadListener downloadListener)
	{
		// Without the helper, the listener hears at once that nothing was done. The listener must
		// not be null.
		if (mApplication != null && mApplication.mParseDBHelper != null)
			mApplication.mParseDBHelper.createLocalDB(downloadListener, this);
		else
			downloadListener.onFinish(false, false, 0);
		
	}
	
	public void doUpdate(final DownloadListener downloadListener, final List<String> list, final SettingsFragment fragment)
	{
		if (mApplication != null && mApplication.mParseDBHelper != null)
			mApplication.mParseDBHelper.doUpdate(downloadListener, list, this, fragment);
		else
			downloadListener.onFinish(false, false, 0);
		
	}

	public void checkLocation()
	{
		// The close list is reloaded only when a location exists. The user's list is reloaded
		// either way, then the GPS screen is shown on the UI thread.
		if (getCurrentLocation() != null)
        {
			mApplication.mParseDBHelper.getCloseToWifiList(getCurrentGeoPoint(), 
					getWifiMaxDistance(), 
					mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS), 
					mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS)
					);
        }
        
        mApplication.mParseDBHelper.updateMyWifiList();
        
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				checkGPS();
			}
		});
        
        
	}

	public boolean suggestToDelete(final WifiItem item, final boolean bSendEmail)
	{
		// Returns false for a null item or when offline. When the user may not edit, it returns
		// true without doing anything.
		if (item == null)
		{
			return false;
		}
		
		if (!WificApp.canUserEdit())
			return true;
		
		if (!checkConnection(true))
			return false;

		// The network is removed from the local lists before the server is asked, so it disappears
		// from the screen at once.
		removeNetworkLocal(item);
		
		Toast.makeText(this, getString(R.string.deletion_suggested), Toast.LENGTH_LONG).show();
		
		// Admins, or the admin of this item, delete it on the server and record the deletion.
		// Everyone else only files a deletion suggestion on a background thread.
		if (WificApp.isUserAdmin() || WificApp.isUserAdminOf(item))
		{
			//Admin may delete
			mApplication.mParseDBHelper.parseDeleteNet(item);
			mApplication.userDeletedNetwork(item.bssid, this);
		}
		else
		{
			//user suggests to delete
			new Thread(new Runnable() {

				@Override
				public void run() {
					mApplication.mParseDBHelper.suggestToDelete(item);
					
				}
			}).start();
			
			if (bSendEmail)
			{
				//send email
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			    // The optional email carries the network's BSSID, SSID, object id and country so
			    // it can be identified. A missing BSSID or SSID is written as "none".
			    intent.setType("plain/text");
			    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
			    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_net_delete));
			    
			    StringBuilder text = new StringBuilder();
			    
			    text.append("Network details: "); 
			    
			    text.append(" BSSID: " + (item.bssid != null ? item.bssid : "none"));
			    text.append('\n');
			    text.append("SSID: " + (item.ssid != null ? item.ssid : "none"));
			    text.append('\n');
			    text.append("objectID: " + item.objectID);
			    text.append('\n');
			    text.append("country: " + item.country); 
				
			    intent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
				
				try {
					// No email client gives a message instead of an exception.
					startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_email_client)), Constants.activityCodeShare);
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(this, getString(R.string.email_logs_no_mail_clients), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		return true;
	}
	
	public void invalidateLastGPS()
	{
		mApplication.mParseDBHelper.invalidateLastGPS();
	}

	public String getLastLocalDBUpdate() 
	{
		// Returns "" when no update was ever stored. Otherwise it returns the last update time in
		// the device's short date and time format after a fixed label.
		long lastupdate = mApplication.mPrefs.getLong(Constants.PREFS_KEY_LAST_UPDATE, 0);
		
		String time = "";
		
		if (lastupdate != 0)
		{
			time = DateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date(lastupdate));
		}
			
		return time == null || time.isEmpty() ? "" : getString(R.string.last_local_db_update) + " " + time;
	}

	public boolean IsUpdateStarted() 
	{
		// False when the application or its database helper is missing.
		return mApplication != null && mApplication.mParseDBHelper != null ? mApplication.mParseDBHelper.IsUpdateStarted() : false;
	}

	public void setMainFragment(MainFragment mainFragment) {
		this.mMainFragment = mainFragment;
	}

	public void setBadgesScreen(final boolean val)
	{
		this.mBadgesScreen = val;
		
		// Setting one sub-screen flag clears the other two, so at most one is active after these
		// setters.
		if (val)
		{
			mMarketScreen = false;
			mSearchScreen = false;
		
		}
	}
	
	public void setMarketScreen(final boolean val)
	{
		this.mMarketScreen = val;

		if (val)
		{
			mBadgesScreen = false;
			mSearchScreen = false;
		
		}
	}

	public void setSearchScreen(final boolean val)
	{
		this.mSearchScreen = val;

		if (val)
		{
			mMarketScreen = false;
			mBadgesScreen = false;
		
		}
	}
	
	public void setBadgeFragment(final BadgeFragment badgeFragment)
	{
		this.mBadgeFragment  =badgeFragment;
		
		// The badge flag follows whether a badge fragment is attached. Unlike setBadgesScreen, the
		// other flags stay as they are.
		mBadgesScreen = badgeFragment != null;
	}

	public void setSearchFragment(final SearchFragment searchFragment)
	{
		this.mSearchFragment  =searchFragment;
		
		// Same for the search fragment and its flag.
		mSearchScreen =searchFragment != null;
	}
	
	public void refreshBadgeFragment() {
		if (mBadgeFragment != null)
			mBadgeFragment.refreshBadges();
		
	}
	
	public void sendTweet(){

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("plain/text");

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.badge_tweet_subject));
        
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "" + getString(R.string.badge_tweet_text));
        
        // The count is raised and the badges updated before the chooser opens, so the count rises
        // even when the user cancels. onActivityResult then compares it with the badge threshold.
        int tweets = 0;
        
        WificApp app = (WificApp) getApplication();
		if (app.mPrefs.contains(Constants.PREFS_KEY_BADGE_TWEETS))
		{
			tweets = app.mPrefs.getInt(Constants.PREFS_KEY_BADGE_TWEETS, 0);
		}
		
		tweets++;
		app.mPrefs.edit().putInt(Constants.PREFS_KEY_BADGE_TWEETS, tweets).commit();
		
		mApplication.mProduct.updateBadges(this);
        
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_email_client)), Constants.activityCodeTweet);
        } catch (android.content.ActivityNotFoundException ex) {
        	Toast.makeText(this, getString(R.string.email_logs_no_mail_clients), Toast.LENGTH_SHORT).show();
        }
	}

	public void showWifiOnMap(final WifiItem wifiItem, final boolean bChangePosition)
	{
		// Only a main fragment that is attached and visible can switch to the map. Otherwise the
		// call does nothing.
		if (mMainFragment != null && !mMainFragment.isDetached() && mMainFragment.isVisible())
		{
			mMainFragment.switchToMapAndZoom(wifiItem, bChangePosition);
		}
	}

	public void changePosition(final WifiItem wifiItem) 
	{
		// Ignored when the activity is finishing or there is no network item. Otherwise the map
		// opens in position-change mode.
		if (this == null || isFinishing() || wifiItem == null)
    		return;
		
		showWifiOnMap(wifiItem, true);
	}
	
	public void showTweetDialog()
	{
		mEQFragmentManager.showSendEmailDialog();
	}

	public void showPostMarketDialog()
	{
		mEQFragmentManager.showPostMarketDialog();
	}
	
	public void setAdView(AdView adView)
	{
		this.mAdView = adView;
	}
	
	public void goToMarket(final boolean bExtra)
	{
		// Does nothing when no main fragment has been registered.
		if (mMainFragment != null)
			mMainFragment.showMarket(bExtra);
	}
	
	protected boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}
		
	private void setWaitScreen(boolean b) {
	}
	
	/**
	 * @param sku that will be searched in google playstore
	 */
	public int runBuyingProcess(final String sku)
	{
		
		BillingHelper helper = mApplication.getBillingHelper();
		
		// Returns 1 without buying when there is no billing helper or no SKU. Otherwise the SKU is
		// stored in preferences and the helper's result is returned.
		if (helper == null || sku == null)
			return 1;
		
		((WificApp)getApplication()).mPrefs.edit().putString("prefs_last_sku", sku).commit();
		
		return helper.runBuyingProcess(this, sku);
	}
	
	private boolean handleMarketResponse(final int responseCode, final Intent data)
	{
		BillingHelper helper = mApplication.getBillingHelper();
		// False without a helper, so onActivityResult goes on handling the result itself.
		return helper == null ? false : helper.handleResultBuyingProcess(RC_REQUEST, responseCode, data);
	}
	
	public void afterSuccessMarketAction(boolean bFree, boolean bExtra) {
		
		if (this == null || isFinishing())
    		return;
			
		// The purchase is recorded by the application, if present, before the thank-you dialog
		// shows.
		if (mApplication != null)
			mApplication.saveUserMarketAction(bFree, bExtra);
		
		showPostMarketDialog();
	}

	public void onRedeemCodeAction(final String code, final RedeemDialog.RedeemDialogOnFinishListener listener) {
		
		// An empty code is refused at once with a message and a null result. Otherwise the wait
		// dialog closes before the downloaded object, which may be null, goes to the listener.
		if (code != null && !code.isEmpty())
		{
			final ProgressDialog progressDialog = new ProgressDialog(this);
			
			progressDialog.setMessage(getString(R.string.wait));
			progressDialog.setCancelable(false);
			
			progressDialog.show();
			
			mApplication.mParseDBHelper.downloadRedeemCode(code, new RedeemDialog.RedeemDialogOnFinishListener() {

				@Override
				public void onFinish(final ParseObject pobject) {
					progressDialog.dismiss();

					listener.onFinish(pobject);
				}
				
			});
		}
		else
		{
			Toast.makeText(this, getString(R.string.market_redeem_code_empty), Toast.LENGTH_LONG).show();
			listener.onFinish(null);
		}
		
	}

	public void navigateTo(final LatLng loc, final String name)
	{
		if (loc == null)
			return;
		
		// The point 0,0 is treated as "no location" and ignored.
		if (loc.latitude == 0 && loc.longitude == 0)
			return;
		
		String s = name == null ? "" : name;

		// Locale.ENGLISH keeps a dot as the decimal separator in the coordinates whatever the
		// device locale is.
		String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", loc.latitude, loc.longitude, s);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		// The maps app is tried first. If it is missing, any app that can view the URI is tried,
		// and if none exists a message is shown.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity" );
		
		try
		{
			startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
		    try
		    {
		    	Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		        startActivity(unrestrictedIntent);
		    }
		    catch(ActivityNotFoundException innerEx)
		    {
		    	Toast.makeText(this, getString(R.string.mapapp_not_found), Toast.LENGTH_LONG).show();
		    }
		}
	}
	
	private void  backupDataBase(final String dbname, final long time) throws IOException {
	    //Open your local db as the input stream
	    
		File filedb = getDatabasePath(dbname);
		
		Log.d("wdb", "filedb input db at " + filedb);
		
	    String inFileName = filedb.getPath();

	    Log.d("wdb", "inFileName input db at " + inFileName);
	    
	    File dbFile = new File(inFileName);
	    // Copies the named app database file into the public Downloads folder. The file name holds
	    // the current timestamp and the given time value.
	    FileInputStream fis = new FileInputStream(dbFile);

	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	    Date now = new Date();
	    
	    // Open the empty db as the output stream
	    String outFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+
	    		"/" + "wifiNetworksManager_"+ formatter.format(now) + "_" + Long.toString(time) + ".db";
	    
	    Log.d("wdb", "backup at " + outFileName);
	    
	    File dir = new File (outFileName);
	    File file = new File (dir.getPath());
	    OutputStream output = new FileOutputStream(outFileName);

	byte[] buffer = new byte[1024];
	int length;
	 // Copies in 1 KB blocks until read returns 0 or -1 at the end of the file.
	 while ((length = fis.read(buffer))>0){
	  output.write(buffer, 0, length);
	 }

	 //Close the streams
	 output.flush();
	 output.close();
	 fis.close();

	}

	public void productAlreadyOwned() {
		// Tells the user that the product they tried to buy is already theirs.
		Toast.makeText(this, 
				R.string.thank_you_after_error_transaction_already_owned, 
				Toast.LENGTH_LONG).show();
		
	}

	
	/*
	 * Returns current version of Wific
	 */
	public String getWificVersion()
	{
		PackageInfo pInfo = null; 
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Gives the app name plus "v" and the version name, or "" when package info is missing,
		// unlike getAppVersion, which falls back to the unknown string.
		return pInfo != null ? getString(R.string.app_name) + " v" + pInfo.versionName : "";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
	    switch (requestCode) {
	        case Constants.activityRequestPermission: {
	            // The current permission state is checked instead of the grant results. Fine or
	            // coarse location is enough to turn on the map's my-location layer.
	            if (ActivityCompat.checkSelfPermission(this,
								Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED ||
				        ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED)
	            {
	                if (mMapFragment != null)
		            {
	                	mMapFragment.setMyLocationEnabled(true);
		            }
				}
	        	break;
	        }
	    }
	}
}
