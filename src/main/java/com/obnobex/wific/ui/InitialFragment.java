/*
 * Shows a waiting panel, then picks a startup path from an optional action argument. With no
 * action it asks the activity to check the user, and then either reveals the login and
 * registration buttons or hands the current Parse user to the activity. With the fetch value it
 * defers to checkLocalDB. With the download value it builds the local database through
 * createLocalDB, showing progress and a banner ad, or falls back to checkLocalDB when there is no
 * network. The download callbacks look up the activity again, post their work with runOnUiThread,
 * and stop early if the activity is gone or finishing.
 */
package com.obnobex.wific.ui;

import android.content.Intent;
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
import com.obnobex.wific.OnFinishListener;
import com.obnobex.wific.ParseDBHelper;
import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.AccountPicker;
import com.parse.ParseUser;

public class InitialFragment extends Fragment {

    /**
     * Stays null when no action argument is given, which selects the user-check branch in
     * onCreateView; any value other than the fetch or download constants leaves only the waiting
     * panel showing.
     */
    private String sAction = null;

    private TextView textViewProgress;

    /**
     * The two panels are swapped against each other: waiting is shown first and unregistered
     * replaces it only when checkUser reports no active user.
     */
    private LinearLayout ll_unregistred;
    private LinearLayout ll_waiting;

    public InitialFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are optional; a missing bundle or key leaves sAction null.
        Bundle arg = getArguments();
        if (arg != null && arg.containsKey(Constants.FRAGMENT_INITIAL_KEY_ACTION))
            sAction = arg.getString(Constants.FRAGMENT_INITIAL_KEY_ACTION);

        View rootView = inflater.inflate(R.layout.fragment_initial, container, false);

        // Captured once and reused by every click listener below; the cast requires the host
        // activity to be a WificActivity.
        final WificActivity activity = (WificActivity) getActivity();

        ll_waiting = (LinearLayout) rootView.findViewById(R.id.ll_waiting);
        ll_unregistred = (LinearLayout) rootView.findViewById(R.id.ll_unregistred);
        ll_unregistred.setVisibility(View.GONE);
        ll_waiting.setVisibility(View.VISIBLE);

        Button buttonLogin = (Button) rootView.findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(EQFragmentManager.FragmentsID.FRAGMENT_LOGIN);
            }
        });

        Button buttonLoginFacebook = (Button) rootView.findViewById(R.id.buttonLoginFacebook);
        buttonLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A false result from checkConnection(true) ends the click before any login
                // listener is built.
                if (activity != null && !activity.checkConnection(true))
                    return;

                ParseDBHelper.PostLoginListener listener = new ParseDBHelper.PostLoginListener() {
                    @Override
                    public void done(ParseUser user) {
                        // A null user means no login happened, so nothing follows. An exception
                        // thrown while starting the login is printed and told to the user.
                        if (user != null)
                            activity.userLogin(user.isNew(), user, Constants.LOGIN_TYPE.TYPE_FB);
                    }
                };
                try {
                    ParseDBHelper.logInFacebook(activity, listener);
                } catch (Exception e) {
                    if (e != null) e.printStackTrace();
                    Toast.makeText(activity, getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button buttonLoginTwitter = (Button) rootView.findViewById(R.id.buttonLoginTwitter);
        buttonLoginTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (activity != null && !activity.checkConnection(true))
                    return;

                ParseDBHelper.PostLoginListener listener = new ParseDBHelper.PostLoginListener() {
                    @Override
                    public void done(ParseUser user) {
                        // Same flow as the button above, but the login type passed on is TYPE_TW.
                        if (user != null)
                            activity.userLogin(user.isNew(), user, Constants.LOGIN_TYPE.TYPE_TW);
                    }
                };
                try {
                    ParseDBHelper.logInTwitter(activity, listener);
                } catch (Exception e) {
                    if (e != null) e.printStackTrace();
                    Toast.makeText(activity, getString(R.string.error_sign_in), Toast.LENGTH_LONG).show();
                }

            }
        });

        Button buttonLoginGPlus = (Button) rootView.findViewById(R.id.buttonLoginGPlus);
        buttonLoginGPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker offers only accounts of type "com.google" and always prompts. It is
                // started from the activity, so the result arrives in the activity's
                // onActivityResult under activityCodeGMailLogin, not in this fragment.
                Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
                activity.startActivityForResult(intent, Constants.activityCodeGMailLogin);
            }
        });

        Button buttonSignin = (Button) rootView.findViewById(R.id.buttonSignin);
        buttonSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(EQFragmentManager.FragmentsID.FRAGMENT_SIGNIN);
            }
        });

        textViewProgress = (TextView) rootView.findViewById(R.id.textViewProgress);

        if (sAction == null) {
            activity.checkUser(new OnFinishListener() {
                @Override
                public void onFinish(boolean bUserActive) {
                    // An inactive user swaps the panels so the login buttons appear; an active one
                    // is passed on through userLogged with the first and third flags false.
                    if (!bUserActive) {
                        ll_waiting.setVisibility(View.GONE);
                        ll_unregistred.setVisibility(View.VISIBLE);
                    } else {
                        activity.userLogged(false, ParseUser.getCurrentUser(), false);
                    }
                }
            });

        } else if (sAction.equals(Constants.FRAGMENT_INITIAL_VAL_FETCH)) {
            activity.checkLocalDB();
        } else if (sAction.equals(Constants.FRAGMENT_INITIAL_VAL_DOWNLOAD)) {

            // Without network the download is skipped and the local DB is checked instead; the ad
            // is loaded only on the download path.
            if (!activity.isNetworkAvailable()) {
                activity.checkLocalDB();
            } else {

                loadAds(rootView);

                textViewProgress.setText(getString(R.string.initializing));

                final long t1 = System.currentTimeMillis();
                final DownloadListener listener = new DownloadListener() {
                    @Override
                    public void onProgress(int count, int total) {

                        // The activity is fetched again here rather than using the captured one,
                        // since getActivity returns null once the fragment is detached.
                        final WificActivity activity = (WificActivity) getActivity();
                        if (activity == null || activity.isFinishing()) return;

                        final int fcount = count;
                        final int ftotal = total;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (activity == null || activity.isFinishing()) return;

                                // Progress text is touched only while the fragment is attached and
                                // visible.
                                if (InitialFragment.this != null && !InitialFragment.this.isDetached() && InitialFragment.this.isVisible()) {

                                    if (textViewProgress != null) {
                                        // Text updates only when both numbers are positive, and
                                        // only count goes into the format: count 120 of total 500
                                        // shows 120, while count 0 leaves the previous text.
                                        if (fcount > 0 && ftotal > 0) {
                                            textViewProgress.setText(String.format(getString(R.string.downloading_local_db), fcount));
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinish(final boolean bDone, final boolean bAllOK, long lastupdate) {

                        final WificActivity act = (WificActivity) getActivity();

                        if (act == null || act.isFinishing()) return;

                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (act == null || act.isFinishing()) return;
                                // bDone true goes on to checkVersion; the last-update time is
                                // saved only when bAllOK is also true, so a done-but-partial
                                // download keeps the old timestamp. bDone false clears the
                                // progress text and shows FRAGMENT_WIFI.
                                if (bDone) {

                                    if (bAllOK) {
                                        WificActivity activity = (WificActivity) getActivity();
                                        // Stores the current wall-clock time, not the lastupdate
                                        // argument; commit writes the preference synchronously.
                                        activity.getWificApplication().mPrefs.edit().putLong(Constants.PREFS_KEY_LAST_UPDATE, System.currentTimeMillis()).commit();
                                    }

                                    act.checkVersion();
                                } else {
                                    if (textViewProgress != null)
                                        textViewProgress.setText("");
                                    act.showFragment(EQFragmentManager.FragmentsID.FRAGMENT_WIFI);
                                }
                            }
                        });
                    }
                };
                // Starts the build; from here on the listener's onProgress and onFinish drive the
                // screen.
                activity.createLocalDB(listener);
            }
        }

        return rootView;
    }

    /**
     * Adds a smart banner into adNestView2. The listener then toggles that container: it is shown
     * when an ad loads and hidden when loading fails or the ad is closed.
     */
    private void loadAds(View rootView) {
        final LinearLayout adNestView2 = (LinearLayout) rootView.findViewById(R.id.adNestView2);
        AdView adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id2));
        // The emulator is registered as a test device, so ads requested on it are test ads.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adNestView2.addView(adView, params);
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adNestView2.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {
                adNestView2.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdLoaded() {
                adNestView2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
            }
        });
    }
}
