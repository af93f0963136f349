/*
 * Builds the thank-you dialog from its layout, makes its close button dismiss the dialog, and
 * clears the window background before handing the view back.
 */
package com.obnobex.wific.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obnobex.wific.R;
import com.obnobex.wific.ui.dialogs.EQCustomFragmentDialog;

/**
 * Shown after a purchase or a redeemed code: thanks the user; its button closes it.
 */
public class PostMarketDialog extends EQCustomFragmentDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_post_market, container);

        Button buttonPostMarketClose = (Button) view.findViewById(R.id.buttonPostMarketClose);
        buttonPostMarketClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses through the outer instance, since inside the listener this is the
                // click listener.
                PostMarketDialog.this.dismiss();
            }
        });

        // A transparent window background leaves only what the layout itself draws, without the
        // window's default backdrop.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }
}
