/*
 * Builds the badge-sharing dialog: its text comes from the badge_tweet_text string, and its action
 * button closes the dialog and then asks the hosting WificActivity to share.
 */
package com.obnobex.wific.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;

/**
 * Dialog of the tweet badge: shows the badge text and offers to share it (WificActivity.sendTweet).
 */
public class SendEmailDialog extends EQCustomFragmentDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_send_email, container);

        // The same text that sendTweet shares.
        TextView textViewSendEmailText = (TextView) view.findViewById(R.id.textViewSendEmailText);
        textViewSendEmailText.setText(getString(R.string.badge_tweet_text));

        Button buttonSendEmailAction = (Button) view.findViewById(R.id.buttonSendEmailAction);
        buttonSendEmailAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is read before dismissing; the cast assumes the dialog is only shown
                // from WificActivity and throws ClassCastException under any other activity.
                WificActivity activity = (WificActivity)getActivity();
                SendEmailDialog.this.dismiss();
                // Skips the share when the fragment is already detached or the activity is
                // finishing, so no share starts from a dying screen.
                if (activity != null && !activity.isFinishing()) {
                    activity.sendTweet();
                }
            }
        });

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }
}
