/*
 * Shows a screen whose one wired button asks the host to open Constants.URL_APP_RATE through
 * WificActivity.startIntent; the layout is inflated without attaching it to the container, which
 * is left to the fragment manager.
 */
package com.obnobex.wific.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obnobex.wific.Constants;
import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;

public class ForceUpdateFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_force_update_db, container, false);
		Button buttonUpdate = (Button) rootView.findViewById(R.id.buttonGoToStore);
		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			// getActivity() must return an attached WificActivity when the button is tapped, or
			// the cast or the call fails.
			public void onClick(View v) {
				((WificActivity) getActivity())
						.startIntent(Constants.URL_APP_RATE);
			}

		});
		return rootView;
	}

}
