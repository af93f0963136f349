/*
 * Hosts the main screen: a title bar, five bottom tab buttons that swap child fragments through
 * the activity's EQFragmentManager, badge and search buttons, and an optional banner ad. On
 * creation it shows the closest-list tab. It then starts either a remote country update or, when
 * none is needed, a pending local update on the application. Last, it hands the last known
 * location to onLocationChanged on a background thread. While resumed it is registered as a
 * location listener, and each accepted fix fetches nearby networks and refreshes the activity's
 * adapters on the UI thread.
 */
package com.obnobex.wific.ui;

import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.DownloadListener;
import com.obnobex.wific.ParseDBHelper;
import com.obnobex.wific.R;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.obnobex.wific.WificProduct;
import com.obnobex.wific.tools.Tools;
import com.obnobex.wific.ui.main.AddWifiFragment;
import com.obnobex.wific.ui.main.BadgeFragment;
import com.obnobex.wific.ui.main.BadgeImageButton;
import com.obnobex.wific.ui.main.ClosestListFragment;
import com.obnobex.wific.ui.main.MapFragment;
import com.obnobex.wific.ui.main.MarketFragment;
import com.obnobex.wific.ui.main.MyNetworksListFragment;
import com.obnobex.wific.ui.main.SearchFragment;
import com.obnobex.wific.ui.main.SettingsFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment implements View.OnClickListener, LocationListener  {
	/**
	 * Drawables for selected and unselected tabs, indexed by a button's position in toggleButtons,
	 * so their order must match the order of the prepareToogleButton calls.
	 */
	static int [] TAB_ICON_IDS_ON = { R.drawable.lista, R.drawable.pina, R.drawable.plusa, R.drawable.profil1, R.drawable.settingsb1};
	static int [] TAB_ICON_IDS_OFF = { R.drawable.lista_off, R.drawable.pina_off, R.drawable.plusa_off, R.drawable.profil1_off, R.drawable.settingsb1_off};

	/**
	 * Titles indexed the same way as the tab buttons; the sixth entry lies beyond the five tabs.
	 */
	static int [] MAIN_TITLES_ID = {R.string.closest_wifi_label_c, R.string.map_wifi_c, R.string.detail_c, R.string.my_networks_c, R.string.settings_c, R.string.badges_c};
	/**
	 * Returns 0 instead of throwing for an index outside MAIN_TITLES_ID, for example -1 or 6.
	 */
	public static int getTitleID(int x) {if((x>=0) && (x<MAIN_TITLES_ID.length)) return MAIN_TITLES_ID[x]; else return 0;}
	
	private EQFragmentManager mEQFragmentManager = null;
	private ArrayList<Button>toggleButtons;
	private TextView textViewMainTitle;
	private WificApp mApplication;
	private BadgeImageButton badgeImageButton;
	/**
	 * Packed badge state as produced by badgesToInt; refreshBadgeButton loads it from preferences
	 * and advances it, and showBadges saves it once the badges screen is shown.
	 */
	private int miLastBadges;
	private BadgeImageButton searchImageButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = null;
		// Filled by prepareToogleButton, so it must exist before those calls and before
		// setCurrentTab reads element 0.
		toggleButtons = new ArrayList<Button>();
		WificActivity activity = (WificActivity)this.getActivity();
		
		mEQFragmentManager = activity.getEQFragmentManager();
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		textViewMainTitle = (TextView) rootView.findViewById(R.id.textViewMainTitle);
		badgeImageButton = (BadgeImageButton) rootView.findViewById(R.id.imageButtonBadges);
		badgeImageButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBadges();
			}});	
		searchImageButton = (BadgeImageButton) rootView.findViewById(R.id.imageButtonSearch);
		searchImageButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearch();
			}});
		prepareToogleButton(rootView,R.id.toggleButton1);
		prepareToogleButton(rootView,R.id.toggleButton2);
		prepareToogleButton(rootView,R.id.toggleButton3);
		prepareToogleButton(rootView,R.id.toggleButton4);
		prepareToogleButton(rootView,R.id.toggleButton5);

		// Opens on the first tab; toggleButtons.get(0) throws if no tab button was found in the
		// layout.
		setCurrentTab(new ClosestListFragment(),toggleButtons.get(0));

		List<String> usercountryqueries = activity.getUserCountriesQuery(false); 
		boolean main_update_started = false;
		// A remote update runs only for the countries shouldDoAutoUpdate reports, and a null or
		// empty list at either step skips it.
		if(usercountryqueries!=null && !usercountryqueries.isEmpty()) {
			List<String> ucneedupdate = activity.shouldDoAutoUpdate(usercountryqueries);
			if(ucneedupdate!=null && !ucneedupdate.isEmpty()) {
				main_update_started = true;
				activity.doUpdate(new DownloadListener() {

					@Override
					public void onProgress(int count, int total) {
						ParseDBHelper.onProgressUpdate(count,total);
					}

					@Override
					public void onFinish(boolean bDone, boolean bAllOK, long lLastSuccess) {
						ParseDBHelper.onFinishUpdate(bDone,bAllOK,lLastSuccess);
					}}
				,ucneedupdate,null);
			}
		}
		// Pending local networks are processed only when no remote update started and no local
		// update thread is registered on the application, so a second local thread is not started
		// from here while one is registered.
		if(!main_update_started && activity!=null) { //if there is no remote update started - process local update
			final WificApp app = activity.getWificApplication();
			if(app.getLocalUpdatethread()==null) {
				if(app.mParseDBHelper.hasPendingNetworks()) {
					Thread localthread = app.mParseDBHelper.runLocalUpdateThread(app,new DownloadListener() {
					    @Override
						public void onFinish(boolean bDone, boolean bAllOK, long lLastSuccess) {
					    	ParseDBHelper.onFinishLocalUpdate((WificActivity)getActivity(),app,bDone,bAllOK,lLastSuccess);
					    }
						@Override
						public void onProgress(int count, int total) {
						}});
					// Stored on the application so later checks of getLocalUpdatethread see it
					// running.
					app.setLocalUpdateThread(localthread);
				}

			}
		}
		
		mApplication = (WificApp) getActivity().getApplicationContext();
		final Location location = ((WificActivity)getActivity()).getCurrentLocation();
		if(location!=null) {
			long loctime = location.getTime();
			long currenttime = System.currentTimeMillis();
			long diff = currenttime - loctime;
			// Hours are taken modulo 24 so they complement diffDays: a fix 27 hours old gives
			// diffDays 1 and diffHours 3, while one 30 minutes old gives 0 and 0, so no toast
			// appears.
			long diffHours = diff / (60 * 60 * 1000) % 24;
			long diffDays = diff / (24 * 60 * 60 * 1000);
			if(diffDays>0 || diffHours>0) 
				Toast.makeText(getActivity(), getAgeLocationString(diffDays,diffHours) , Toast.LENGTH_LONG).show();
			
            // The last known fix goes through the same path as live location updates, but off the
            // UI thread.
            Thread t = new Thread(new Runnable() {
                public void run() {
                	onLocationChanged(location);
                }
            });
            t.start();
		}
		// Registers this fragment with the activity; onDestroyView clears it again.
		activity.setMainFragment(this);
		// Badges are recomputed before refreshBadgeButton compares them with the stored state.
		mApplication.mProduct.updateBadges((WificActivity)getActivity());
		refreshBadgeButton();
		activity.mApplication.updateNetworksCount();
		// Deleted networks are refreshed only when a Wi-Fi connection is available.
		if(WificActivity.isNetworkAvailable(activity,ConnectivityManager.TYPE_WIFI)){
			activity.mApplication.updateDeletedNetworks();
		}
		LinearLayout adNestView = (LinearLayout) rootView.findViewById(R.id.adNestView);
		refreshAds(adNestView);
		return rootView;
	}

	/**
	 * Hides the ad container for users with the no-ads feature; otherwise counts app starts in
	 * preferences and creates a banner only once the count reaches MIN_STARTS_TO_ADS.
	 */
	private void refreshAds(final ViewGroup view) {
		if(view!=null) {
			final WificApp app = (WificApp)getActivity().getApplication();

			if(app.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_NO_ADS)) {
				view.setVisibility(View.GONE); 
			} else {
				int iRuns = app.mPrefs.getInt(Constants.PREFS_ADS_RUN_APP, 0);
				iRuns++;
				// commit writes synchronously; each onCreateView adds one run, so with a threshold
				// of 3 the third start is the first to show a banner.
				app.mPrefs.edit().putInt(Constants.PREFS_ADS_RUN_APP, iRuns).commit();
				if(iRuns>=Constants.MIN_STARTS_TO_ADS) {
					final WificActivity activity = (WificActivity)getActivity();
					final AdView adView = new AdView(getActivity());
					activity.setAdView(adView);
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
					AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // Emulator
					.build();
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT);
					view.addView(adView, params);
					adView.loadAd(adRequest);
					// The container is shown only after an ad loads, and is hidden again when
					// loading fails or the ad is closed.
					adView.setAdListener(new AdListener() {

					    @Override
					    public void onAdLoaded() {
					        view.setVisibility(View.VISIBLE);
					    }

					    @Override
					    public void onAdFailedToLoad(int error) {
					        view.setVisibility(View.GONE);
					    }

					    @Override
					    public void onAdClosed() {
					        view.setVisibility(View.GONE);
					    }

					    @Override
					    public void onAdLeftApplication() {}

					    @Override
					    public void onAdOpened() {}
					});
				}
			}
		}
	}

	/**
	 * Counts badges that are set now but were not set in the stored state. For example, old badges
	 * [true,false,false] and new [true,true,true] give iNewBadges 2. When the packed values are
	 * equal, the button is left unchanged.
	 */
	private void refreshBadgeButton() {
		if(badgeImageButton!=null) {
			int iNewBadges = 0;
			miLastBadges = mApplication.mPrefs.getInt(Constants.PREFS_KEY_LAST_BADGES, 0); 
			int ibadges = mApplication.mProduct.badgesToInt();
			if(ibadges!=miLastBadges) {
				boolean[] badges = mApplication.mProduct.getBadges();
				boolean[] badgesold = WificProduct.intToBadges(miLastBadges);
				for(int i=0;i<badges.length;i++) {
					// Only badges that turned on are counted; one that turned off adds nothing.
					if(badges[i]!=badgesold[i] && badges[i]) {
						iNewBadges++;
					}
				}
				// Kept in memory only; showBadges saves it after the user opens the badges screen,
				// so unseen badges stay counted until then.
				miLastBadges = ibadges;
				badgeImageButton.setNewBadges(iNewBadges);
			}
		}
	}
	
	/**
	 * Deselects every tab, then shows BadgeFragment under child id 6. Only when it is actually
	 * shown is the new-badge count cleared and the current badge state saved.
	 */
	protected void showBadges() {
		updateToggleButtons(null);
		if(textViewMainTitle!=null) textViewMainTitle.setText(getString(R.string.badges_c));
		if(mEQFragmentManager!=null) {
			boolean bShown = mEQFragmentManager.showChildFragment(getChildFragmentManager(), new BadgeFragment(),6);
			if(bShown) {
				WificActivity activity = (WificActivity)getActivity();
				if(activity!=null) {
					activity.setBadgesScreen(true);
					badgeImageButton.setNewBadges(0);
					mApplication.mPrefs.edit().putInt(Constants.PREFS_KEY_LAST_BADGES,miLastBadges).commit();
				}
			}
		}
			
	}
	
	/**
	 * Same flow as showBadges, with SearchFragment under child id 8 and nothing saved to
	 * preferences.
	 */
	protected void showSearch() {
		updateToggleButtons(null);
		if(textViewMainTitle!=null) textViewMainTitle.setText(getString(R.string.search_c));
		if(mEQFragmentManager!=null) {
			boolean bShown = mEQFragmentManager.showChildFragment(getChildFragmentManager(), new SearchFragment(),8);
			if(bShown) {
				WificActivity activity = (WificActivity)getActivity();
				if(activity!=null) {
					activity.setSearchScreen(true);
				}
			}
		}
			
	}

	/**
	 * bExtra selects market page 1 instead of 0, passed in ARG_MARKET_PAGE; the fragment goes
	 * under child id 7.
	 */
	public void showMarket(boolean bExtra) {
		updateToggleButtons(null);
		if(textViewMainTitle!=null) textViewMainTitle.setText(getString(R.string.market_c));
		if(mEQFragmentManager!=null) {
			MarketFragment fragment = new MarketFragment();
			Bundle args = new Bundle();
			args.putInt(Constants.ARG_MARKET_PAGE, bExtra?1:0);
			fragment.setArguments(args);
			boolean bShown = mEQFragmentManager.showChildFragment(getChildFragmentManager(), fragment, 7);
			if(bShown) {
				WificActivity activity = (WificActivity)getActivity();
				if(activity!=null) {
					activity.setMarketScreen(true);
				}
			}
		}
			
	}
	
	/**
	 * Returns the fixed location_age string; the day and hour values do not change the text.
	 */
	private String getAgeLocationString(long diffDays, long diffHours) {
		return getString(R.string.location_age);
	}

	@Override
	public void onDestroyView() {
		// Clears the activity's reference that was set in onCreateView.
		WificActivity activity = (WificActivity)getActivity();
		if(activity!=null) activity.setMainFragment(null);
		super.onDestroyView();
	}

	/**
	 * Buttons missing from the layout are skipped, which shifts the positions used for icons and
	 * titles.
	 */
	private void prepareToogleButton(View rootView, int togglebuttonID) {
		Button toggleButton = ((Button)rootView.findViewById(togglebuttonID));
		if(toggleButton!=null) {
			toggleButton.setOnClickListener(this);
			toggleButtons.add(toggleButton);
		}
		
	}

	/**
	 * Highlights the tab, sets its title, hides the market screen and shows the fragment keyed by
	 * the button's view id.
	 */
	private void setCurrentTab(Fragment fragment, View v) {
		updateToggleButtons(v);
		updateTitle(v);
		WificActivity activity = (WificActivity)getActivity();
		if(activity!=null) //hide market
			activity.setMarketScreen(false);
		if(mEQFragmentManager!=null)
			mEQFragmentManager.showChildFragment(getChildFragmentManager(), fragment, v.getId());
	}

	/**
	 * Finds the button's position by id; that position indexes MAIN_TITLES_ID.
	 */
	private void updateTitle(View v) {
		if(textViewMainTitle!=null) {
			for(int i=0;i<toggleButtons.size();i++) {
				if(toggleButtons.get(i).getId()==v.getId())
					textViewMainTitle.setText(getTitleID(i));
			}			
		}
	}

	/**
	 * Passing null turns every tab off, as done when badges, search or market is shown.
	 */
	private void updateToggleButtons(View v) {
		for(int i=0;i<toggleButtons.size();i++) {
			if( v!=null && toggleButtons.get(i).getId() == v.getId()) {
				toggleButtons.get(i).setCompoundDrawablesWithIntrinsicBounds( 0, TAB_ICON_IDS_ON[i], 0, 0);
				toggleButtons.get(i).setTextColor(getResources().getColor(R.color.text));
			} else {
				toggleButtons.get(i).setCompoundDrawablesWithIntrinsicBounds( 0, TAB_ICON_IDS_OFF[i], 0, 0);
				toggleButtons.get(i).setTextColor(getResources().getColor(R.color.grey));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// createFragment returns null for any id other than the five tab buttons.
		Fragment fragment = createFragment(v.getId());
		setCurrentTab(fragment,v);
		WificActivity activity = (WificActivity)getActivity();
		if(activity!=null){ //hide badges screen/market screen
			activity.setBadgesScreen(false);
			activity.setMarketScreen(false);
		}
	}

	private Fragment createFragment(int id) {
		Fragment fragment = null;
		switch (id) {
        case R.id.toggleButton1:
            fragment = new ClosestListFragment();
            break;
        case R.id.toggleButton2:
            fragment = new MapFragment();
            break;
        case R.id.toggleButton3:
            fragment = new AddWifiFragment();
            break;
        case R.id.toggleButton4:
            fragment = new MyNetworksListFragment();
        	break;
        case R.id.toggleButton5:
            fragment = new SettingsFragment();
            break;
    	}
		return fragment;
	}
	
	@Override
	public void onLocationChanged(final Location location) {
		if(location!=null) {
			WificActivity act = (WificActivity)getActivity();
			if(act!=null && !act.isFinishing()) {
				if(!act.mApplication.getLocationManager().userSelectedLocation()) {
					if(!mLocationProcessing) {
						if(!act.mApplication.mParseDBHelper.isLastLocationUpdateValid(location)) {

			                Thread t = new Thread(new Runnable() {
			                    public void run() {
			                		// While set, later fixes are skipped by the check above; the
			                		// flag is static, so all instances share it.
			                		mLocationProcessing = true;
			                		final WificActivity activity = (WificActivity)getActivity();
			                		if(activity!=null){
			                			final String lastcountry = mApplication.mPrefs.getString(Constants.PREFS_LAST_COUNTRY, "");
			                			String country = null;
			                			// The country is looked up only when no two-letter code is
			                			// stored. It is saved and added to the current user only
			                			// when it is non-empty, differs from the stored value and
			                			// is supported.
			                			if(lastcountry==null || lastcountry.length()!=2) {
			                				country = activity.getCountryFromLatLng(location.getLatitude(), location.getLongitude());
			                				if(country!=null && !country.isEmpty() && !lastcountry.equals(country) && Tools.isSupportedCountry(country, false)) {
			                					mApplication.mPrefs.edit().putString(Constants.PREFS_LAST_COUNTRY,country).commit();
			                					ParseDBHelper.addCountry(ParseUser.getCurrentUser(), country);
			                				}
			                			}
			                			// Fetches networks within the activity's maximum distance
			                			// of the fix, passing the free and extended network
			                			// feature flags.
			                			activity.mApplication.mParseDBHelper.getCloseToWifiList(new ParseGeoPoint(location.getLatitude(), location.getLongitude()),
			    								activity.getWifiMaxDistance(),
			    								activity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS),
			    								activity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS));
			                			// Adapters drive views, so they are refreshed on the UI
			                			// thread.
			                			activity.runOnUiThread(new Runnable() {
			                				
			                				@Override
			                				public void run() {
			                					
			                					activity.refreshAdapters(location);
			                					
			                				}
			                			});
			                			// Cleared once the UI refresh is posted, which may be
			                			// before that refresh runs.
			                			mLocationProcessing = false;
			                		}
			                    }
			                });
			                t.start();
						}
					}
				}
			}
		}
	}
	private static boolean mLocationProcessing = false;
	
    @Override
    public void onResume() {
		// Location updates are tied to the resumed state: registered here and removed in onPause.
		mApplication.getLocationManager().registerLocationListener(this);
        super.onResume();
    }
    @Override
    public void onPause() {
		mApplication.getLocationManager().unregisterLocationListener(this);
        super.onPause();
    }

    /**
     * Opens the map tab at SHOW_ON_MAP_ZOOM for the item. Coordinates are added only when the item
     * has a position, and a null item does nothing.
     */
    public void switchToMapAndZoom(WifiItem wifiItem, boolean bChangePosition) {
    	
		if(wifiItem!=null) {
			LatLng pos = wifiItem.getLatLng();
			MapFragment fragment = new MapFragment();
			Bundle args = new Bundle();
			if(pos!=null) {
				args.putDouble(Constants.ARG_LATITUDE, pos.latitude);
				args.putDouble(Constants.ARG_LONGTITUDE, pos.longitude);
			}
			args.putFloat(Constants.ARG_ZOOM, Constants.SHOW_ON_MAP_ZOOM);
			args.putString(Constants.ARG_WIFI_ID, wifiItem.objectID);
			args.putString(Constants.ARG_WIFI_COUNTRY, wifiItem.country);
			args.putBoolean(Constants.KEY_CHANGE_POSITION, bChangePosition);
			fragment.setArguments(args);
			// Position 1 is the map tab, matching toggleButton2 in createFragment.
			setCurrentTab(fragment,toggleButtons.get(1));
		}
	}
	
}
