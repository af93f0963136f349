/*
 * Shows a bottom-anchored sliding menu of edit actions for the hotspot in the fragment arguments:
 * rename place, edit description, add password, delete, change position and cancel. Most buttons
 * share this fragment's onClick, which forwards the item to the matching activity method and then
 * dismisses. Change position has its own listener. The add-password entry is removed for open
 * networks, and change position appears only when the arguments ask for it.
 */
package com.obnobex.wific.ui.dialogs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obnobex.wific.Constants;
import com.obnobex.wific.R;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;

/**
 * Modify WiFi dialog where user may choose action like : change name, delete hotspot, add password, etc
 */
public class WifiModifyDialogFragment extends EQCustomFragmentDialog
        implements View.OnClickListener {

    /**
     * Captured in onCreate and used by the shared onClick; the change-position listener instead
     * fetches the activity at click time.
     */
    private WificActivity activity;
    private WifiItem mWifiItem;

    private Button buttonWifiChangePosition;
    private View buttonWifiChangePositionLine;

    /**
     * A missing argument key also reads as false.
     */
    private boolean mbChangePosition = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (WificActivity)getActivity();
        mWifiItem = getArguments().getParcelable(Constants.WIFI_ITEM);
        mbChangePosition = getArguments().getBoolean(Constants.KEY_CHANGE_POSITION);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after the base onStart, replacing its centred gravity so the menu sits at the
        // bottom; the width and height set there are kept.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This sliding animation goes with the bottom placement, while the other dialogs use the
        // standard animation.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_modify_wifi, container);

        // Change Place Name button
        Button buttonWifiName = (Button) view.findViewById(R.id.buttonWifiName);
        buttonWifiName.setOnClickListener(this);

        // Add password button
        Button buttonAddPass = (Button) view.findViewById(R.id.buttonAddPass);
        // For open networks the button and its divider line are both hidden, and no listener is
        // attached.
        if (!mWifiItem.noPassword)
            buttonAddPass.setOnClickListener(this);
        else
        {
            View buttonAddPassLine = view.findViewById(R.id.buttonAddPassLine);
            buttonAddPass.setVisibility(View.GONE);
            buttonAddPassLine.setVisibility(View.GONE);
        }
        // Delete from DB button
        Button buttonDeleteWifi = (Button) view.findViewById(R.id.buttonDeleteWifi);
        buttonDeleteWifi.setOnClickListener(this);

        // None == Cancel button
        Button buttonNone = (Button) view.findViewById(R.id.buttonNone);
        buttonNone.setOnClickListener(this);

        // Description Rename button
        Button buttonWifiDesc = (Button) view.findViewById(R.id.buttonWifiDesc);
        buttonWifiDesc.setOnClickListener(this);

        // Change position button
        buttonWifiChangePosition = (Button) view.findViewById(R.id.buttonWifiChangePosition);
        buttonWifiChangePositionLine = view.findViewById(R.id.buttonWifiChangePositionLine);
        // Visibility is set explicitly in both branches, so the layout's default state does not
        // matter.
        if (mbChangePosition) {
            buttonWifiChangePosition.setVisibility(View.VISIBLE);
            buttonWifiChangePositionLine.setVisibility(View.VISIBLE);

            buttonWifiChangePosition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WificActivity activity = (WificActivity)getActivity();
                    activity.changePosition(mWifiItem);
                    WifiModifyDialogFragment.this.dismiss();
                }
            });
        }
        else
        {
            buttonWifiChangePosition.setVisibility(View.GONE);
            buttonWifiChangePositionLine.setVisibility(View.GONE);
        }

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    // implements View.OnClickListener

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. buttonNone falls through to the default branch and
        // only dismisses.
        switch (view.getId()) {
            case R.id.buttonWifiName:
                activity.showWifiRename(mWifiItem);
                break;
            case R.id.buttonWifiDesc:
                activity.showDescRename(mWifiItem);
                break;
            case R.id.buttonAddPass:
                // noPassword is checked again here, even though the button is hidden for open
                // networks.
                if (!mWifiItem.noPassword) {
                    activity.showWifiAddPassword(mWifiItem);
                }
                break;
            case R.id.buttonDeleteWifi:
                activity.suggestToDeleteNetwork(mWifiItem);
                break;
            default:
                break;
        }
        // Every click dismisses the dialog, after the activity has been asked to perform the
        // chosen action.
        WifiModifyDialogFragment.this.dismiss();
    }

    public interface EQDialogOnFinishListener
    {
        void onFinish();
    }
}
