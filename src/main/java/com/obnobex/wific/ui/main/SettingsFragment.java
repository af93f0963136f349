/*
 * Drives the settings screen, where the user picks a search distance from 1 to 50 km, chooses
 * which countries' network data to download, turns map clustering on or off, opens the store page
 * and starts a database update. onCreateView builds one checkbox per entry of
 * Constants.SUPPORTED_COUNTRIES and restores the distance and clustering state from the
 * preferences held by WificApp. It also attaches this fragment to any running WificUpdateThread,
 * so the progress widgets show an update already under way. The three public widget fields are
 * reached through whatever fragment reference the update thread holds; onDestroyView detaches the
 * fragment and nulls those fields. The distance is written to preferences only when the view is
 * destroyed, and it is also pushed to the current Parse user together with the checked countries.
 */
package com.obnobex.wific.ui.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.DownloadListener;
import com.obnobex.wific.ParseDBHelper;
import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.obnobex.wific.WificProduct;
import com.obnobex.wific.WificUpdateThread;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment {
    /**
     * Public, with the next two fields, so code holding a fragment reference (as updateDBInfo does
     * through t.getFragment()) can drive them; onDestroyView sets all three to null, which is why
     * updateDBInfo null-checks each one.
     */
    public TextView textViewSDBInfo;
    public ProgressBar progressBarS1;
    public Button buttonSDownloadNow;

    private SeekBar seekBarSDistance;
    private TextView textViewSDistance;
    private LinearLayout llAvailableCountries;
    private CheckBox chbEnableClustering;
    private Button buttonMarket;
    private Button buttonShowCountryDetails;
    /**
     * True while the country list is expanded; only showDetails changes it, and onCreateView
     * resets it to collapsed.
     */
    private boolean mbDetailedView = false;

    private DecimalFormat format;
    private SharedPreferences prefs;
    /**
     * Localised unit string that updateDistanceIncrement appends to the distance number.
     */
    private String text;

    /**
     * Slide-in and slide-out animations for the country list; the listeners attached in
     * onCreateView set the list's visibility when each one ends.
     */
    private Animation mAnimateShow;
    private Animation mAnimateHide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        final WificActivity activity = (WificActivity)this.getActivity();
        // Uses the application-wide preferences object held by WificApp rather than opening its
        // own, so values written here share that one store.
        prefs = ((WificApp)this.getActivity().getApplication()).mPrefs;
        format = new DecimalFormat("#.###");
        text = this.getString(R.string.km);

        textViewSDistance = (TextView)rootView.findViewById(R.id.textViewSDistance);

        llAvailableCountries = (LinearLayout)rootView.findViewById(R.id.llAvailableCountries);
        // initCountries reads prefs for the per-country network counts, so prefs must already be
        // assigned when this runs.
        initCountries(llAvailableCountries);

        progressBarS1 = (ProgressBar)rootView.findViewById(R.id.progressBarS1);

        buttonSDownloadNow = (Button)rootView.findViewById(R.id.buttonSDownloadNow);

        textViewSDBInfo = (TextView)rootView.findViewById(R.id.textViewSDBInfo);

        buttonMarket = (Button)rootView.findViewById(R.id.buttonMarket);

        buttonShowCountryDetails = (Button)rootView.findViewById(R.id.buttonShowCountryDetails);

        buttonSDownloadNow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final WificActivity activity = (WificActivity)SettingsFragment.this.getActivity();
                // Nothing happens unless checkConnection(true) returns true.
                if (activity.checkConnection(true))
                {
                    // Only one update may run at a time; pressing the button while one is running
                    // just shows a toast.
                    if (activity.IsUpdateStarted())
                    {
                        Toast toast = Toast.makeText(activity, SettingsFragment.this.getString(R.string.update_already_started), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        // getCheckedCountries never returns null, so with nothing ticked the list
                        // is empty and the else branch shows the "check at least one" toast.
                        List<String> checkedCountries = getCheckedCountries();
                        if (checkedCountries!= null && !checkedCountries.isEmpty()) {
                            // The button is disabled and the progress bar shown before the query
                            // list is built; updateDBInfo's idle branch is what re-enables them.
                            buttonSDownloadNow.setEnabled(false);
                            progressBarS1.setVisibility(View.VISIBLE);

                            List<String> list = activity.getCountriesQuery(checkedCountries);
                            if (list!= null && !list.isEmpty()) {
                                // Progress and completion are forwarded to static ParseDBHelper
                                // handlers; the fragment itself is passed to doUpdate along with
                                // the listener and the query list.
                                activity.doUpdate(new DownloadListener() {
                                    @Override
                                    public void onProgress(final int wifiLocnum, int wifiLocTotalnum) {
                                        ParseDBHelper.onProgressUpdate(wifiLocnum, wifiLocTotalnum);
                                    }

                                    @Override
                                    public void onFinish(boolean bFail, boolean bAnyDelete, long lLastRun) {
                                        ParseDBHelper.onFinishUpdate(bFail, bAnyDelete, lLastRun);
                                    }

                                }, list, SettingsFragment.this);
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(activity, SettingsFragment.this.getString(R.string.check_at_least_one), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
            }
        });


        buttonMarket.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final WificActivity activity = (WificActivity) SettingsFragment.this.getActivity();

                // bExtra is true only when a product exists and has FEATURE_FREE_NETWORKS; with no
                // product it stays false.
                WificProduct product = activity.getProduct();
                boolean bExtra = false;
                if (product != null) {
                    bExtra = product.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS);
                }
                activity.goToMarket(bExtra);
            }
        });

        chbEnableClustering = (CheckBox)rootView.findViewById(R.id.chbEnableClustering);
        // Clustering defaults to off; every click writes the new state back with commit(), which
        // saves it synchronously.
        chbEnableClustering.setChecked(prefs.getBoolean(Constants.PREFS_ENABLE_CLUSTERING, false));
        chbEnableClustering.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prefs.edit().putBoolean(Constants.PREFS_ENABLE_CLUSTERING, ((CheckBox)v).isChecked()).commit();
                    }
                }
        );

        // Each new view starts collapsed, and the button label is set to match.
        mbDetailedView = false;
        buttonShowCountryDetails.setText(getString(R.string.show_details));
        buttonShowCountryDetails.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the list by passing the opposite of the current state.
                showDetails(!mbDetailedView);
            }
        });

        mAnimateShow =  AnimationUtils.loadAnimation(getActivity(), R.anim.top_in);
        mAnimateHide =  AnimationUtils.loadAnimation(getActivity(), R.anim.top_out);

        // The two listener fields are initialised in their declarations, before onCreateView can
        // run, so they are non-null here.
        mAnimateShow.setAnimationListener(showAnimationListener);
        mAnimateHide.setAnimationListener(onHideAnimationListener);

        seekBarSDistance = (SeekBar)rootView.findViewById(R.id.seekBarSDistance);
        // The bar runs from 0 to 49 and the shown distance is progress + 1, giving 1 to 50 km;
        // e.g. progress 4 shows 5 followed by the unit.
        seekBarSDistance.setMax(49);
        seekBarSDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateDistanceIncrement(progress+1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        TextView textViewSVersion = (TextView)rootView.findViewById(R.id.textViewSVersion);
        textViewSVersion.setText(activity.getWificVersion());

        // The stored distance defaults to 5 and is shifted down by one to a bar position, e.g. 5
        // gives position 4.
        int init = prefs.getInt(Constants.PREFS_DISTANCE, 5);
        --init;

        seekBarSDistance.setProgress(init);
        // Called directly because setProgress fires no change callback when the position is
        // unchanged, e.g. a stored distance of 1 maps to position 0, which is the bar's starting
        // value.
        updateDistanceIncrement(init + 1);

        // Must run before updateDBInfo, which picks its branch by whether the update thread holds
        // a fragment.
        attachProgressUpdate((WificApp)SettingsFragment.this.getActivity().getApplication());

        updateDBInfo((WificApp)SettingsFragment.this.getActivity().getApplication());

        return rootView;
    }

    /**
     * On show, the list is made visible before the slide-in starts so the animation is drawn; on
     * hide, the list only becomes GONE once onHideAnimationListener sees the slide-out end, so it
     * stays on screen while animating.
     */
    protected void showDetails(boolean bShow)
    {
        mbDetailedView = bShow;
        if (bShow)
        {
            buttonShowCountryDetails.setText(getString(R.string.hide_details));
            llAvailableCountries.setVisibility(View.VISIBLE);
            llAvailableCountries.startAnimation(mAnimateShow);
        }
        else
        {
            buttonShowCountryDetails.setText(getString(R.string.show_details));
            llAvailableCountries.startAnimation(mAnimateHide);
        }
    }

    /**
     * Clears the update thread's fragment reference so it no longer reaches this fragment's
     * widgets; the activity set by attachProgressUpdate is left in place, and nothing happens when
     * no thread is running.
     */
    private void dettachUpdateThread(WificApp app)
    {
        WificUpdateThread t = app.mParseDBHelper.getUpdateThread();
        if (t != null) {
            t.setFragment(null);
        }
    }

    /**
     * Gives a running update thread both this fragment and its activity; returns true only when a
     * thread existed to attach to.
     */
    private boolean attachProgressUpdate(WificApp app)
    {
        boolean attached = false;

        if (app != null && app.mParseDBHelper != null) {
            WificUpdateThread t = app.mParseDBHelper.getUpdateThread();
            if (t != null) {
                t.setActivity((WificActivity)this.getActivity());
                t.setFragment(this);
                attached = true;
            }
        }

        return attached;
    }

    /**
     * Puts the progress widgets into one of two states. Idle (no thread, or a thread with no
     * fragment): shows the last local update text, enables the button and hides the bar, but only
     * while the activity exists and is not finishing. Busy: writes the initializing text into the
     * widgets of the fragment the thread holds, which after attachProgressUpdate is this fragment.
     */
    private void updateDBInfo(WificApp application)
    {
        WificUpdateThread t = application.mParseDBHelper.getUpdateThread();

        SettingsFragment fragment = null;
        if (t != null)
        {
            fragment = t.getFragment();
        }
        if (t == null || fragment== null)
        {
            final WificActivity activity = (WificActivity)this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (textViewSDBInfo != null) {
                    textViewSDBInfo.setText(activity.getLastLocalDBUpdate());
                }
                if (buttonSDownloadNow != null) {
                    buttonSDownloadNow.setEnabled(true);
                }
                if (progressBarS1 != null) {
                    progressBarS1.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            if (fragment.textViewSDBInfo != null) {
                fragment.textViewSDBInfo.setText(getString(R.string.initializing));
            }
            if (fragment.buttonSDownloadNow != null) {
                fragment.buttonSDownloadNow.setEnabled(false);
            }
            if (fragment.progressBarS1 != null) {
                fragment.progressBarS1.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateDBInfoOBS(boolean bstarted) {
        final WificActivity activity = (WificActivity)this.getActivity();
        if (bstarted) {
            if (textViewSDBInfo != null) {
                textViewSDBInfo.setText(getString(R.string.initializing));
            }
            if (buttonSDownloadNow != null) {
                buttonSDownloadNow.setEnabled(false);
            }
            if (progressBarS1 != null) {
                progressBarS1.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textViewSDBInfo != null) {
                textViewSDBInfo.setText(activity.getLastLocalDBUpdate());
            }
            if (buttonSDownloadNow != null) {
                buttonSDownloadNow.setEnabled(true);
            }
            if (progressBarS1 != null) {
                progressBarS1.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Adds one checkbox per supported country code, labelled with the locale's display name for
     * that code and the network count stored under NETS_COUNT_PREFIX plus the code (0 if absent);
     * e.g. a stored count of 12 shows as the country name followed by "(12)".
     */
    private void initCountries(final ViewGroup llAvailableCountries)
    {
        if (llAvailableCountries!= null)
        {
            WificActivity activity = (WificActivity)SettingsFragment.this.getActivity();
            List<String> countries = WificActivity.loadUserCountries(activity);

            for (int i=0; i< Constants.SUPPORTED_COUNTRIES.length; i++)
            {
                int wificount  = prefs.getInt(Constants.NETS_COUNT_PREFIX+Constants.SUPPORTED_COUNTRIES[i], 0);

                CheckBox chb = new CheckBox(llAvailableCountries.getContext());
                Locale locale = new Locale("", Constants.SUPPORTED_COUNTRIES[i]);
                String country_name = locale.getDisplayCountry();
                chb.setText(country_name+" ("+wificount+")");
                // The tag keeps the raw code; getCheckedCountries reads it back and upper-cases
                // it.
                chb.setTag(Constants.SUPPORTED_COUNTRIES[i]);
                boolean currentLocal = false;
                // A box starts checked only when its code is in the saved user list; a null list
                // leaves every box unchecked.
                chb.setChecked(currentLocal || (countries!=null && countries.contains(Constants.SUPPORTED_COUNTRIES[i])));

                // The listener is attached after setChecked, so restoring the initial state does
                // not trigger a save; each later change re-saves the whole checked list, not just
                // the toggled country.
                chb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        WificActivity.saveUserCountries((WificActivity)SettingsFragment.this.getActivity(), getCheckedCountries());
                    }
                });

                llAvailableCountries.addView(chb);
            }
        }

    }

    @Override
    public void onDestroyView()
    {
        WificActivity activity = (WificActivity)this.getActivity();
        if (activity != null)
        {
            // Converts the bar position back to km (position + 1).
            int progress = seekBarSDistance.getProgress() + 1;
            int lastdist = prefs.getInt(Constants.PREFS_DISTANCE, 5);
            // Only a changed distance is stored, the nearby list rebuilt and the adapters
            // refreshed.
            if (lastdist != progress) {
                prefs.edit().putInt(Constants.PREFS_DISTANCE, progress).commit();
                // Runs after the new distance has been committed to prefs.
                activity.mApplication.mParseDBHelper.getCloseToWifiList(activity.getCurrentGeoPoint(),
                        activity.getWifiMaxDistance(),
                        activity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS),
                        activity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS));
                if (!activity.isFinishing()) {
                    // refreshAdapters is posted to the UI thread and skipped if the activity is
                    // finishing.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.refreshAdapters(null);
                        }
                    });
                }
            }

            // With a logged-in Parse user, the distance and checked countries are saved to the
            // user on every destroy, whether or not they changed.
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                List<String> checkedCountries = getCheckedCountries();
                user.put(Constants.USER_WIFI_DISTANCE_TO, progress);
                user.put(Constants.USER_COUNTRIES, checkedCountries);
                ParseDBHelper.parseSaveUser(user);
            }

            // Detaches from the update thread before the widget fields below are cleared.
            dettachUpdateThread((WificApp) this.getActivity().getApplication());

            // Cleared so nothing holding this fragment touches widgets of a destroyed view.
            progressBarS1 = null;
            buttonSDownloadNow = null;
            textViewSDBInfo = null;
            super.onDestroyView();
        }
    }

    /**
     * Collects the tags of the checked boxes in display order, upper-cased with Locale.US so the
     * result does not depend on the device's case rules; returns an empty list, never null, when
     * the container is missing or nothing is checked.
     */
    private List<String> getCheckedCountries()
    {
        List<String> res = new ArrayList<String>();
        if (llAvailableCountries!= null)
        {
            for(int i=0; i<llAvailableCountries.getChildCount(); i++)
            {
                View item = llAvailableCountries.getChildAt(i);
                if (item instanceof CheckBox)
                {
                    CheckBox chitem = (CheckBox)item;
                    if (chitem.isChecked())
                    {
                        String country = (String)chitem.getTag();
                        // The cast relies on every CheckBox child having a String tag, as
                        // initCountries sets.
                        res.add(country.toUpperCase(Locale.US));
                    }
                }
            }
        }
        return res;
    }

    /**
     * Writes the distance followed by a space and the unit string, e.g. 5 becomes "5 " plus the
     * unit.
     */
    private void updateDistanceIncrement(int distance)
    {
        textViewSDistance.setText(Integer.toString(distance)+" "+text);
    }


    /**
     * Hides the list only after the slide-out finishes, so it stays visible during the animation.
     */
    private final Animation.AnimationListener onHideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            llAvailableCountries.setVisibility(View.GONE);
        }
    };

    /**
     * Sets the list VISIBLE again at the end of the slide-in; showDetails has already made it
     * visible before starting.
     */
    private final Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            llAvailableCountries.setVisibility(View.VISIBLE);
        }
    };
}
