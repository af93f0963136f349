/*
 * One fragment serves two prompts, chosen by the KEY_IS_RATE argument: it selects the layout and
 * the URL the action button opens through startIntent. The cancel button returns to FRAGMENT_MAIN
 * in both modes.
 */
package com.obnobex.wific.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obnobex.wific.Constants;
import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;

public class LikeRateFragment extends Fragment {

    private boolean bRate;
    
    public LikeRateFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Requires an arguments bundle; a missing key reads as false and selects the page layout.
        bRate = getArguments().getBoolean(Constants.KEY_IS_RATE);
        int layoutID = bRate ? R.layout.fragment_rate : R.layout.fragment_fb_rate;
        View rootView = inflater.inflate(layoutID, container, false);

        Button buttonLRAction = (Button) rootView.findViewById(R.id.buttonLRAction);
        buttonLRAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WificActivity activity = (WificActivity) getActivity();
                // The rate flag picks between the app-rating URL constant and a fixed page URL.
                String sURL = bRate ? Constants.URL_APP_RATE : "https://www.facebook.com/example.page";
                activity.startIntent(sURL);
            }
        });

        Button buttonLRCancel = (Button) rootView.findViewById(R.id.buttonLRCancel);
        buttonLRCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WificActivity activity = (WificActivity)getActivity();
                activity.showFragment(EQFragmentManager.FragmentsID.FRAGMENT_MAIN);
            }
        });

        return rootView;
    }
}
