/*
 * Shows the privacy policy text with a tappable link built from string resources, plus a button
 * that reports EULA acceptance to the hosting WificActivity.
 */
package com.obnobex.wific.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;

public class PolicyFragment extends Fragment {
	
	private WificApp mApplication;
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_policy, container, false);
        
        TextView textViewPolicy = (TextView) rootView.findViewById(R.id.textViewPolicy);
        // Without the link movement method, the anchor in the HTML text would not respond to taps.
        textViewPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        String url = getString(R.string.policy_url);
        // Wraps policyb in a link to policy_url, between policya and policyc.
        String text = getString(R.string.policya)+" <a href=\""+url+"\">"+getString(R.string.policyb)+"</a> "+getString(R.string.policyc);
        textViewPolicy.setText(Html.fromHtml(text));
        
        Button buttonEulaAccepted = (Button) rootView.findViewById(R.id.buttonEulaAccepted);
        buttonEulaAccepted.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	WificActivity activity = (WificActivity)getActivity();
                	activity.acceptEula();
                }});
        return rootView;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
