/*
 * Displays read-only technical data for the hotspot in the fragment arguments: place and network
 * names, BSSID, creator, last update time and coordinates. A missing SSID or BSSID is replaced
 * with a placeholder string. The OK button only closes the dialog. An optional finish listener is
 * called from onDismiss whenever the dialog closes.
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
import android.widget.TextView;

import com.obnobex.wific.Constants;
import com.obnobex.wific.R;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;

import java.text.DateFormat;
import java.text.DecimalFormat;

/**
 * Technical Informaion dialog
 * Show hotspot technical details such as creator, creation date, BSSID
 */
public class WifiDetailTechnicalDialogFragment extends EQCustomFragmentDialog {

    private WifiItem mWifiItem;

    private EQDialogOnFinishListener mOnFinishListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold the item, because every field in onCreateView reads from it.
        mWifiItem = getArguments().getParcelable(Constants.WIFI_ITEM);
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

        View view = inflater.inflate(R.layout.fragment_technical_detail_wifi, container);

        TextView textViewTDWifiPlace = (TextView) view.findViewById(R.id.textViewTDWifiPlace);
        textViewTDWifiPlace.setText(mWifiItem.name);

        TextView textViewTDWifiName = (TextView) view.findViewById(R.id.textViewTDWifiName);
        String name = mWifiItem.ssid;
        // A null or empty SSID shows the unknown-network text.
        if (name == null || name.isEmpty())
            name = getString(R.string.unknown_net_name);
        textViewTDWifiName.setText(name);

        TextView textViewTDBSSID = (TextView) view.findViewById(R.id.textViewTDBSSID);
        String bssid = mWifiItem.bssid;
        // A null or empty BSSID is replaced with the unknown_place string.
        if (bssid == null || bssid.isEmpty())
            bssid = getString(R.string.unknown_place);
        textViewTDBSSID.setText(bssid);

        TextView textViewTDCreatedBy = (TextView) view.findViewById(R.id.textViewTDCreatedBy);
        // The item builds the creator text itself and is given the resources to do so.
        textViewTDCreatedBy.setText(mWifiItem.getCreatedBy(getResources()));

        TextView textViewTDLastUpdate = (TextView) view.findViewById(R.id.textViewTDLastUpdate);
        // Formats the date and time in short style for the default locale. DateFormat.format
        // throws if lastUpdate is null.
        String lastUpdate = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT).format(mWifiItem.lastUpdate);
        textViewTDLastUpdate.setText( lastUpdate );

        TextView textViewTDLocationLat = (TextView) view.findViewById(R.id.textViewTDLocationLat);
        TextView textViewTDLocationLon = (TextView) view.findViewById(R.id.textViewTDLocationLon);

        // Prints up to seven fraction digits and drops trailing zeros, rounding half-even. For
        // example, 0.12345678 prints as 0.1234568 and 37.0 prints as 37.
        DecimalFormat formatter = new DecimalFormat("#.#######");
        // Each label string is joined to its formatted value with a single space; geopoint must be
        // non-null.
        textViewTDLocationLat.setText(getString(R.string.lat) + " " + formatter.format(mWifiItem.geopoint.getLatitude()));
        textViewTDLocationLon.setText(getString(R.string.lon) + " " + formatter.format(mWifiItem.geopoint.getLongitude()));

        Button buttonTDWOK = view.findViewById(R.id.buttonTDWOK);
        buttonTDWOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiDetailTechnicalDialogFragment.this.dismiss();
            }
        });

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
        // Fires on any dismissal, including the OK button and outside taps.
        if (mOnFinishListener != null)
            mOnFinishListener.onFinish();
    }

    /**
     * This is a separate type from WifiDetailDialogFragment's listener of the same shape, so a
     * listener of one type cannot be passed to the other dialog.
     */
    public interface EQDialogOnFinishListener
    {
        void onFinish();
    }
}
