/*
 * Shown when network data must be downloaded: it offers a download button and a message that
 * appears when no network is available. With a connection, the button asks the activity to open
 * the download fragment. Without one, it relabels itself to try again and shows the message. The
 * progress bar and its row are looked up, but the row stays hidden.
 */
package com.obnobex.wific.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;

public class WifiFragment extends Fragment {

	private ProgressBar progressBarDownloading;
	private TextView textViewDownloading;
	private TextView textViewDMessage;
	private LinearLayout llhProgress;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_wifi, container, false);
        progressBarDownloading = (ProgressBar) rootView.findViewById(R.id.progressBarDownloading);
        textViewDMessage = (TextView) rootView.findViewById(R.id.textViewDMessage);
        textViewDMessage.setText("");
        llhProgress = (LinearLayout) rootView.findViewById(R.id.llhProgress);
        // INVISIBLE rather than GONE keeps the row's space in the layout.
        llhProgress.setVisibility(View.INVISIBLE);
        textViewDownloading = (TextView) rootView.findViewById(R.id.textViewDownloading);
        WificActivity activity = (WificActivity) getActivity();
        // The no-network message is visible only while isNetworkAvailable is false.
        textViewDownloading.setVisibility(activity.isNetworkAvailable()?View.INVISIBLE:View.VISIBLE);
        final Button buttonWifiTryAgain = (Button) rootView.findViewById(R.id.buttonWifiTryAgain);
        buttonWifiTryAgain.setText(getString(R.string.download));
        buttonWifiTryAgain.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	WificActivity activity = (WificActivity) getActivity();
                	if(activity!=null) {
                		// Checked again at click time, since connectivity may have changed since
                		// the view was created.
                		if(!activity.isNetworkAvailable()) {
                			buttonWifiTryAgain.setText(getString(R.string.try_again));
                			textViewDownloading.setVisibility(View.VISIBLE);
                		} else activity.showFragment(EQFragmentManager.FragmentsID.FRAGMENT_DOWNLOAD_DB);
                	}
                }});
        
        return rootView;
    }

	@Override
	public void onDestroyView() {
		WificActivity activity = (WificActivity) getActivity();
		
		// Drops view references once the view is destroyed.
		textViewDownloading = null;
		textViewDMessage = null;
		llhProgress = null;
		
		super.onDestroyView();
	}
}
