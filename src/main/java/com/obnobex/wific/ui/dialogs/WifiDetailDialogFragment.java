/*
 * Shows a hotspot's place name and network name. Below them it lists the stored passwords or, for
 * an open network, offers a connect-without-password button. Each action (modify menu, map,
 * technical details, connect, copy, rate) forwards the item to the host activity and then
 * dismisses the dialog. Whether the map button appears, and the change-position flag handed on to
 * the modify menu, both come from the fragment arguments. An optional finish listener is notified
 * from onDismiss, so it fires after any action or close.
 */
package com.obnobex.wific.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.PassAdapter;
import com.obnobex.wific.PasswordItem;
import com.obnobex.wific.R;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;

/**
 * Detail dialog with hotspot name and description
 * Here we show passwords used for this name
 */
public class WifiDetailDialogFragment extends EQCustomFragmentDialog {

    private WifiItem mWifiItem;
    private ListView passListView;
    private PassAdapter adapter;

    /**
     * Optional; it is set through setOnFinishListener and called from onDismiss.
     */
    private EQDialogOnFinishListener mOnFinishListener;

    /**
     * These initial values are overwritten in onCreate. A missing argument key reads as false, not
     * as these defaults.
     */
    private boolean mbShowOnMap = true;
    private boolean mbChangePosition = false;
    private LinearLayout llNoPassword;
    private LinearLayout llPasswords;
    private Button buttonConnectNoPass;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here, and the view setup below dereferences the item
        // without checks.
        mWifiItem = getArguments().getParcelable(Constants.WIFI_ITEM);
        mbShowOnMap = getArguments().getBoolean(Constants.KEY_SHOW_ON_MAP);
        mbChangePosition = getArguments().getBoolean(Constants.KEY_CHANGE_POSITION);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.StandartDialogAnimation;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_detail_wifi, container);

        TextView textViewDWifiPlace = (TextView) view.findViewById(R.id.textViewDWifiPlace);
        textViewDWifiPlace.setText(mWifiItem.name);

        TextView textViewDWifiName = (TextView) view.findViewById(R.id.textViewDWifiName);
        String name = mWifiItem.ssid;
        // A null or empty SSID is shown as the unknown-network placeholder.
        if (name == null || name.isEmpty())
            name = getString(R.string.unknown_net_name);
        textViewDWifiName.setText(name);

        Button buttonModifyWifi = view.findViewById(R.id.buttonModifyWifi);
        buttonModifyWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is requested before this dialog dismisses. The change-position flag is
                // passed through to it.
                showMenu();
                WifiDetailDialogFragment.this.dismiss();
            }
        });

        Button buttonShowOnMap = view.findViewById(R.id.buttonShowOnMap);
        // A disabled map button is removed from the layout (GONE) rather than just made invisible.
        if (mbShowOnMap) {
            buttonShowOnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOnMap();
                    WifiDetailDialogFragment.this.dismiss();
                }
            });
        } else
            buttonShowOnMap.setVisibility(View.GONE);

        // Tapping the info table opens the technical details dialog.
        TableLayout layoutDInfo = view.findViewById(R.id.layoutDInfo);
        layoutDInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWifiDetails();
                WifiDetailDialogFragment.this.dismiss();
            }
        });

        Button buttonDWOK = view.findViewById(R.id.buttonDWOK);
        buttonDWOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiDetailDialogFragment.this.dismiss();
            }
        });

        buttonConnectNoPass = view.findViewById(R.id.buttonConnectNoPass);
        buttonConnectNoPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WificActivity activity = (WificActivity)(getActivity());
                // An open network is joined with an empty password item.
                PasswordItem pi = new PasswordItem("", 0,0);
                // True is passed only on this open-network path; the password-list path below
                // passes false.
                activity.connectToWifi(pi, mWifiItem.ssid, true);
                WifiDetailDialogFragment.this.dismiss();
            }
        });

        llNoPassword = view.findViewById(R.id.llNoPassword);
        llPasswords = view.findViewById(R.id.llPasswords);
        passListView = view.findViewById(R.id.passListView);
        // Exactly one of the two sections is visible, chosen by the item's noPassword flag.
        if (mWifiItem.noPassword)
        {
            llNoPassword.setVisibility(View.VISIBLE);
            llPasswords.setVisibility(View.GONE);
        }
        else
        {
            llNoPassword.setVisibility(View.GONE);
            llPasswords.setVisibility(View.VISIBLE);
        }

        WificActivity activity = (WificActivity)(getActivity());
        // The adapter receives the item and reports each row button press here, with the row's
        // PasswordItem and a ButtonType.
        adapter = new PassAdapter(activity, mWifiItem, new PassAdapter.ButtonActionListener() {
            @Override
            public void onAction(PasswordItem item, PassAdapter.ButtonType action) {
                WificActivity activity = (WificActivity)(getActivity());
                // CONNECT and COPY_TO_CLIPBOARD are handled directly; every other ButtonType is
                // treated as a rating and goes to ratePassword.
                if (action == PassAdapter.ButtonType.CONNECT)
                    activity.connectToWifi(item, mWifiItem.ssid, false);
                else
                if ( action == PassAdapter.ButtonType.COPY_TO_CLIPBOARD) {
                   // A null password copies nothing and shows no toast, but the dialog still
                   // closes.
                   if (item.pass != null) {
                       activity.copyPassToClipbard(item.pass);
                       Toast.makeText(getContext(), getResources().getString(R.string.password_copied), Toast.LENGTH_SHORT).show();
                   }
                }
                else
                    activity.ratePassword(item, mWifiItem, action);
                // Runs after every action, including a copy skipped for a null password.
                WifiDetailDialogFragment.this.dismiss();
            }
            }
        );

        passListView.setAdapter(adapter);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    public void setOnFinishListener(EQDialogOnFinishListener onFinishListener)
    {
        // Only one listener is kept; a later call replaces the earlier one.
        mOnFinishListener = onFinishListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        WificActivity activity = (WificActivity) getActivity();
        // Runs after super.onDismiss, so the listener fires for button dismissals and outside taps
        // alike.
        if (mOnFinishListener != null)
            mOnFinishListener.onFinish();
    }

    public void showMenu() {
        WificActivity activity = (WificActivity)getActivity();

        activity.showWifiMenu(mWifiItem, mbChangePosition);
    }

    protected void showOnMap()
    {
        WificActivity activity = (WificActivity)getActivity();

        activity.showWifiOnMap(mWifiItem, false);
    }

    protected void showWifiDetails()
    {
        WificActivity activity = (WificActivity)getActivity();

        activity.showWifiTechnicalDetails(mWifiItem);
    }



    /**
     * Takes no arguments, so the listener cannot tell which action closed the dialog.
     */
    public interface EQDialogOnFinishListener
    {
        void onFinish();
    }
}
