/*
 * Adapts a list of WifiItem objects to rows showing each item's name and ssid, with a background
 * chosen by WifiAdapter.getBGResource. Rows are recycled through a ViewHolder kept in the view's
 * tag. A row's click handler reads the holder at click time and opens details for whatever item
 * the row currently shows.
 */
package com.obnobex.wific.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnobex.wific.R;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;

import java.util.ArrayList;

public class MyWifiAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private ArrayList<WifiItem> wifilist;
	private WificActivity mActivity;

	/**
	 * Caches a row's two text views and the item currently bound to it; wifiItem is not final
	 * because recycled rows are rebound.
	 */
	public static class ViewHolder
	{
		public WifiItem wifiItem;
		public final TextView tvTLIName;
		public final TextView tvTLIDistance;
		
		public ViewHolder(WifiItem wifiItem, TextView tvTLIName, TextView tvTLIDistance) {
			this.wifiItem = wifiItem;
			this.tvTLIName = tvTLIName;
			this.tvTLIDistance = tvTLIDistance;
		}
	}
	
	public MyWifiAdapter(WificActivity activity, ArrayList<WifiItem> myWifiList) {
		mActivity = activity;
		
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		wifilist = myWifiList;
		
	}
	
	@Override
	public int getCount() {
		return wifilist.size();
	}
	
	@Override
	public Object getItem(int position) {
		return wifilist.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are list positions, so an item's id changes if the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		TextView tvTLIName;
		TextView tvTLIDistance;
		ViewHolder holder;
		
		WifiItem wifiItem  = wifilist.get(position);
		
		
		// Only newly inflated rows get a click listener and a holder; recycled rows keep both.
		if (view == null) {
			view = inflater.inflate(R.layout.wifi_row, parent, false);
			tvTLIName = (TextView) view.findViewById(R.id.textViewWName);
			tvTLIDistance = (TextView) view.findViewById(R.id.textViewWDistance);

			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
				    // The holder is read from the tag on each click rather than captured, so a
				    // recycled row opens the item set in the else branch.
				    Object tag = v.getTag();
				    if (tag != null)
				    {
				     ViewHolder holder = (ViewHolder) tag;
				     mActivity.showWifiDetails(holder.wifiItem, true, true);
				    }
				}
				});
			
			holder = new ViewHolder(wifiItem, tvTLIName, tvTLIDistance); // set holder pointer to current item
			view.setTag(holder);

		}else{
			holder = (ViewHolder) view.getTag(); // call before item redraw
			tvTLIName = holder.tvTLIName;
			tvTLIDistance = holder.tvTLIDistance;
			holder.wifiItem = wifiItem;	// set new reference for cell
		}
		
		tvTLIName.setText(wifiItem.name);
		// The second text view, named for distance, shows the ssid.
		tvTLIDistance.setText(wifiItem.ssid);
		view.setBackgroundResource(WifiAdapter.getBGResource(wifiItem, view.getResources()));
	
		return view;
	}
	
	/**
	 * Swaps the backing list reference; getCount and getView use the new list from then on.
	 */
	public void updateList(ArrayList<WifiItem> wifiList) {
		wifilist = wifiList;
	}

}
