/*
 * Sizes and styles the dialogs that extend it. When the dialog is built, its window is set to have
 * no title bar. Each time the fragment starts, the window is centred, gets a fixed share of the
 * activity's width and a content-driven height, and closes on a tap outside.
 */
package com.obnobex.wific.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.obnobex.wific.Constants;
import com.obnobex.wific.WificActivity;

/**
 * Custom Dialog Fragment which provides support horizontal percentage of width
 * It takes 80% of screen width
 */
public class EQCustomFragmentDialog extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null)
            return;

        WificActivity activity = (WificActivity)getActivity();
        // The cast truncates the result: for an activity width of 1000 and a factor of 0.85, the
        // product 850.0 becomes 850. The host activity must be a WificActivity, or the cast above
        // throws.
        int dialogWidth = (int)( Constants.CUSTOM_DIALOG_WIDTH * activity.getWidth() );
        int dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        getDialog().setCanceledOnTouchOutside(true);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must be requested before the dialog's content view is set, which happens after
        // onCreateDialog returns; requesting a window feature later throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
