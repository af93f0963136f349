/*
 * Collects a new password for the hotspot passed in the fragment arguments and submits it to the
 * host activity. The input is normalized, rejected with a toast if empty, and cut to the maximum
 * length before it reaches addPassword. A non-zero result is a string resource shown as a toast.
 * The dialog closes after a submission or on cancel, but stays open when the input is empty.
 */
package com.obnobex.wific.ui.dialogs;

import android.annotation.SuppressLint;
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
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;

/**
 * Dialog where user may enter a new password for the hotspot
 */
public class WifiAddPasswordDialogFragment extends EQCustomFragmentDialog {

    /**
     * Captured in onCreate and used later by the Save handler, so it holds the activity that was
     * attached at creation.
     */
    private WificActivity activity;
    private WifiItem mWifiItem;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (WificActivity)getActivity();

        // The arguments must contain the item under WIFI_ITEM; without arguments, getArguments()
        // returns null and this line throws.
        mWifiItem = getArguments().getParcelable(Constants.WIFI_ITEM);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_password, container);

        // Declared final so the click listener can read it.
        final EditText editTextWifiPass = (EditText) view.findViewById(R.id.editTextWifiPass);

        Button buttonAPSave = view.findViewById(R.id.buttonAPSave);
        buttonAPSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = editTextWifiPass.getText().toString();

                // The check below treats a null result from normalize the same as an empty one.
                password = WificActivity.normalize(password);
                if (password == null || password.isEmpty())
                {
                    Toast.makeText(getActivity(), getString(R.string.empty_pass), Toast.LENGTH_SHORT).show();
                    return;
                }
                // do not store password longer than 64 symbols
                if (password.length() > Constants.MAX_STRING_LENGTH)
                    password = password.substring(0, Constants.MAX_STRING_LENGTH);
                // At this point the password is non-empty and no longer than MAX_STRING_LENGTH;
                // longer input keeps only its leading characters.
                int res = activity.addPassword(mWifiItem, password);
                // Zero means there is nothing to report; any other value is used as a string
                // resource id for the toast.
                if (res != 0)
                    Toast.makeText(getActivity(), getString(res), Toast.LENGTH_SHORT).show();

                // The dialog closes whatever addPassword returned.
                WifiAddPasswordDialogFragment.this.dismiss();
            }
        });

        Button buttonAPCancel = view.findViewById(R.id.buttonAPCancel);
        buttonAPCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiAddPasswordDialogFragment.this.dismiss();
            }
        });

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }
}
