/*
 * Shows an email field and a send button for the password reset. A click hides the keyboard and
 * rejects a blank address with a toast. Otherwise it shows a blocking progress dialog while Parse
 * sends the reset request in the background. The callback closes the dialog, then reports success
 * or the error through the hosting WificActivity, but only while that activity is still there and
 * not finishing.
 */
package com.obnobex.wific;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/**
 * Reset password screen (FRAGMENT_RESET_PASSWORD): asks Parse to send the reset mail to the
 * entered email. Back leads to the login screen (WificActivity.onBackPressed).
 */
public class ResetPasswordFragment extends Fragment {

    private EditText editTextResetEmail;

    public ResetPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.fragment_reset_password, container, false);

        editTextResetEmail = (EditText) rootview.findViewById(R.id.editTextResetEmail);

        Button buttonSendResetEmail = (Button) rootview.findViewById(R.id.buttonSendResetEmail);
        buttonSendResetEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before the email is checked, so it also closes when the
                // field turns out to be empty.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Surrounding spaces are trimmed, so an entry of only spaces counts as empty and
                // stops here with a toast; no request is sent.
                String email = editTextResetEmail.getText().toString().trim();
                if (email.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.empty_email), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Not cancelable, so the request can't be sent twice; the callback dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.wait));
                progressDialog.setCancelable(false);
                progressDialog.show();

                ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Dismissed before the activity check, so the dialog closes even after the
                        // fragment was detached; getActivity() is then null and nothing more is
                        // shown.
                        progressDialog.dismiss();
                        // The cast requires the host activity to be a WificActivity, since
                        // handleParseException is called on it.
                        WificActivity activity = (WificActivity) getActivity();
                        if (activity == null || activity.isFinishing())
                            return;
                        if (e == null) {
                            Toast.makeText(activity, activity.getString(R.string.reset_email), Toast.LENGTH_LONG).show();
                        } else {
                            // The exception's message, or the form's error string when it has none.
                            activity.handleParseException(e);
                        }
                    }
                });
            }
        });

        return rootview;
    }
}
