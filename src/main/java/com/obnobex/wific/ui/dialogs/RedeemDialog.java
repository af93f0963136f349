/*
 * Lets the user type a redeem code and hands it to the host activity for lookup; the answer comes
 * back through RedeemDialogOnFinishListener. If a record is returned, the dialog closes, two flags
 * from the ParseObject are applied to the in-app products, the record is removed and an analytics
 * event is sent. If no record is returned, a toast is shown instead. The callback's work is posted
 * to the UI thread, so it runs there whichever thread invokes it.
 */
package com.obnobex.wific.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.obnobex.wific.WificProduct;
import com.parse.ParseObject;

/**
 * Dialog allows enter or paste redeem code to be redeemed and turned on free hotsport (after server verification)
 */
public class RedeemDialog extends EQCustomFragmentDialog {

    /**
     * The click handler reads this field and tests it for null before building the code string.
     */
    private EditText editTextRedeemCode;
    private Button buttonRedeemAction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Chooses the window's enter and exit animation style.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.StandartDialogAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_redeem_dialog, container);

        // Redeem button
        buttonRedeemAction = (Button) view.findViewById(R.id.buttonRedeemAction);
        buttonRedeemAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WificActivity activity = (WificActivity)getActivity();
                if (activity != null) {
                    // When the activity's connection check fails, the handler stops here and no
                    // lookup is attempted.
                    if (!activity.checkConnection(true)) {
                        return;
                    }
                    if (activity != null && editTextRedeemCode != null) {
                        // The code is sent as typed, with no trimming, and an empty string is
                        // still passed on.
                        final String code = editTextRedeemCode.getText().toString();
                        activity.onRedeemCodeAction(code, new RedeemDialogOnFinishListener() {
                            @Override
                            public void onFinish(final ParseObject pobject) {
                                // The activity is fetched again when the result arrives, because
                                // the fragment may have been detached in the meantime. A null or
                                // finishing activity drops the result silently.
                                final WificActivity activity = (WificActivity)getActivity();
                                if (activity == null || activity.isFinishing()){
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pobject != null) {
                                            // The dialog is dismissed before the product state
                                            // changes.
                                            RedeemDialog.this.dismiss();

                                            // ParseObject.getBoolean returns false for a missing
                                            // key, so a record lacking either field grants nothing
                                            // for that field.
                                            boolean bFree = pobject.getBoolean("freeSite");
                                            boolean bExtra = pobject.getBoolean("extraSite");

                                            WificProduct product = activity.getProduct();
                                            // Applies both flags to the activity's product object.
                                            product.setInAppProducts(activity, bFree, bExtra, false);

                                            // Deletes the matched record through the application's
                                            // Parse helper. It then reports the redemption with
                                            // the code text as the event label and 0 as the value.
                                            activity.mApplication.mParseDBHelper.removeRedeemCode(pobject);
                                            ((WificApp)activity.getApplication()).sendEvent(Constants.GA_CAT_MARKET, Constants.GA_ACT_REDEEM, code, 0L);
                                        } else {
                                            // A null object means the lookup found no such code;
                                            // the dialog stays open so the user can retry.
                                            Toast.makeText(getActivity(), getString(R.string.market_redeem_code_empty), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

        // Looked up after the listener is attached, but before any click can reach it.
        editTextRedeemCode = (EditText) view.findViewById(R.id.editTextRedeemCode);

        // A transparent window background means only the inflated layout draws the dialog's shape.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    public interface RedeemDialogOnFinishListener
    {
        /**
         * Notifies client that redeem 'pobject' on finished
         * @param pobject Redeem object as it stored at Parse Server. If null, there is no such code in redeem table
         */
        void onFinish(final ParseObject pobject);
    }
}
