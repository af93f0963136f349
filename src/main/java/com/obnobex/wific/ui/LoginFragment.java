/*
 * One form handles both registration and login, driven by the KEY_SIGN_IN and KEY_LOG_IN_TYPE
 * arguments, which decide which panels, title and button texts appear. The action button checks
 * name, password and, when registering, email, then shows a non-cancelable progress dialog. It
 * then either signs up a user built by ParseDBHelper.createUser or logs in through ParseUser.
 * Every completed request dismisses the dialog and reports to the activity through
 * userLogged(isNew, user, success), with handleParseException called first on errors.
 */
package com.obnobex.wific.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.ParseDBHelper;
import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SignUpCallback;

public class LoginFragment extends Fragment {

    /**
     * True means registration mode; false means login mode.
     */
    private boolean bSignIn;
    private String sType;

    private WificApp app;

    private EditText editTextName;
    private EditText editTextPassword;
    private EditText editTextEmail;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        bSignIn = getArguments().getBoolean(Constants.KEY_SIGN_IN);
        sType = getArguments().getString(Constants.KEY_LOG_IN_TYPE);

        // A missing or empty type falls back to TYPE_NORMAL, so the equals checks below never see
        // null.
        if (sType == null || sType.isEmpty())
            sType = Constants.TYPE_NORMAL;

        final WificActivity activity = (WificActivity) getActivity();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        View rootview = inflater.inflate(R.layout.fragment_login, container, false);

        // Worked cases: login with the normal type shows only name and password; registration with
        // the normal type shows both panels; login with any other type shows only the email panel.
        boolean bShowNp = sType.equals(Constants.TYPE_NORMAL);
        boolean bShowEm = bSignIn || !sType.equals(Constants.TYPE_NORMAL);

        LinearLayout llSignin = (LinearLayout) rootview.findViewById(R.id.ll_signin);
        llSignin.setVisibility(bShowEm ? View.VISIBLE : View.GONE);
        LinearLayout llLogin = (LinearLayout) rootview.findViewById(R.id.ll_login);
        llLogin.setVisibility(bShowNp ? View.VISIBLE : View.GONE);

        TextView title = (TextView) rootview.findViewById(R.id.textViewTitle);
        title.setText(bSignIn ? getString(R.string.registration) : getString(R.string.login_message));

        editTextName = (EditText) rootview.findViewById(R.id.editTextName);
        editTextPassword = (EditText) rootview.findViewById(R.id.editTextPassword);
        editTextEmail = (EditText) rootview.findViewById(R.id.editTextEmail);

        app = (WificApp) getActivity().getApplication();

        // Pre-fills the name with the last saved username, or nothing if none is stored.
        editTextName.setText(app.mPrefs.getString(Constants.PREFS_LAST_USERNAME, ""));

        CheckBox checkBoxShowPassword = (CheckBox) rootview.findViewById(R.id.checkBoxShowPassword);
        checkBoxShowPassword.setChecked(false);
        checkBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked restores the password input
                // variation and the masking transformation.
                if (isChecked) {
                    editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        Button buttonBack = (Button) rootview.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startWific();
            }
        });

        Button buttonResetPassword = (Button) rootview.findViewById(R.id.buttonResetPassword);
        // Reset is offered only in registration mode, where the email field is visible.
        buttonResetPassword.setVisibility(bSignIn ? View.VISIBLE : View.GONE);
        buttonResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = editTextEmail.getText().toString();
                if (email == null || email.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.empty_email), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.reset_email), Toast.LENGTH_SHORT).show();
                    ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Success stays silent because the toast was already shown before the
                            // request; errors are shown only while the activity is still alive.
                            if (e == null) return;
                            FragmentActivity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });

        Button buttonAction = (Button) rootview.findViewById(R.id.buttonLoginAction);
        buttonAction.setText(bSignIn ? getString(R.string.create_account) : getString(R.string.login));
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before validating, so toasts and the dialog are not covered.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                final String name = editTextName.getText().toString();

                if (name == null || name.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                String pass = editTextPassword.getText().toString();
                // Strip any leading reserved "_gp_" prefixes
                String gpPrefix = Constants.SPECIAL_GPSTRING;
                // Worked case with prefix P: "PPabc" becomes "abc", while "PP" ends as null and
                // gets the empty-password toast.
                while (pass != null && pass.startsWith(gpPrefix)) {
                    if (pass.length() > gpPrefix.length()) {
                        pass = pass.substring(gpPrefix.length());
                    } else {
                        pass = null;
                    }
                }

                if (pass == null || pass.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.empty_pass), Toast.LENGTH_SHORT).show();
                    return;
                }

                String email = "";
                // Email is required only when registering; login keeps the empty string.
                if (bSignIn) {
                    email = editTextEmail.getText().toString();
                    if (email == null || email.isEmpty()) {
                        Toast.makeText(getActivity(), getString(R.string.empty_email), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                final String fpass = pass;
                final String femail = email;

                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.wait));
                progressDialog.setCancelable(false);
                progressDialog.show();

                if (bSignIn) {

                    // Clears any current session before the new account signs up.
                    ParseUser.logOut();

                    String country = activity.getCountryNotNull();
                    final ParseUser user = ParseDBHelper.createUser(null, name, pass, email, country);

                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException err) {
                            progressDialog.dismiss();
                            // Success reports the new user with success true; failure still
                            // reports the same user object, with success false.
                            if (err == null) {
                                activity.userLogged(true, user, true);
                            } else {

                                activity.handleParseException(err);
                                activity.userLogged(true, user, false);
                            }
                        }
                    });

                } else {

                    ParseUser.logInInBackground(name, pass, new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException err) {

                            progressDialog.dismiss();

                            // If both the user and the error are null, only the dialog is
                            // dismissed and the activity is not told.
                            if (err == null && parseUser != null) {
                                activity.userLogged(false, parseUser, true);
                            } else if (err != null) {
                                activity.handleParseException(err);

                                String country = activity.getCountryNotNull();
                                // On a login error a user is built from the typed name and
                                // password and the empty email, then passed on as new with success
                                // false.
                                ParseUser nuser = ParseDBHelper.createUser(null, name, fpass, femail, country);

                                activity.userLogged(true, nuser, false);
                            }
                        }
                    });
                }
            }
        });

        return rootview;
    }
}
