/*
 * Feeds a list view with search results. setResult sets each result's distance from the last geo
 * point the database helper knows, puts perfect matches first and the rest by ascending distance,
 * then swaps in the new list and notifies the view. getView binds rows through a ViewHolder kept
 * in each row's tag, and a click opens the details of the holder's current result.
 */
package com.obnobex.wific;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.parse.ParseGeoPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchAdapter extends BaseAdapter
{
	public static interface ButtonActionListener{
	    public void onAction(PasswordItem item, int position);
	}
	
	private WificActivity mActivity = null;
	/**
	 * Results currently shown; setResult clears and refills this same list in place rather than
	 * replacing it.
	 */
	private CopyOnWriteArrayList<SearchItem> mSearchResult;
	
	private LayoutInflater inflater;
	
	public SearchAdapter(WificActivity activity)
	{
		mActivity  = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSearchResult = new CopyOnWriteArrayList<SearchItem>();
	}
	
	@Override
	public int getCount() 
	{
		return mSearchResult == null ? 0 : mSearchResult.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mSearchResult == null ? null : mSearchResult.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return mSearchResult == null ? 0 : position;
	}

	@Override
	public View getView(final int position, View listRow, ViewGroup parent) 
	{
		View row = listRow;
		SearchItem sItem = mSearchResult.get(position);
		TextView tvName  = null;
		TextView tvSSID = null;		
		TextView tvSDistance = null;
		
		
		// A row is inflated only when the list has none to recycle; its views are looked up once
		// and cached in the holder.
		if (row == null) 
		{				
			row =  inflater.inflate(R.layout.search_row, parent, false);
						
			tvName = (TextView) row.findViewById(R.id.textViewSName);
			tvSSID = (TextView) row.findViewById(R.id.textViewSSSID);
			tvSDistance = (TextView) row.findViewById(R.id.textViewSDistance);
			// The listener is attached once per inflated row and reads the holder at click time,
			// so it follows whatever result the row was last bound to.
			row.setOnClickListener(new View.OnClickListener() 
			{
                @Override
                public void onClick(View v) 
                {
                    final Object tag = v.getTag();
                    if (tag != null) 
                    {
                        ViewHolder holder = (ViewHolder) tag;                        
                        mActivity.showWifiDetails(holder.item.item,true,false);
                    }
                }
			});
			ViewHolder viewHolder = new ViewHolder(sItem, tvName,tvSSID,tvSDistance);
			row.setTag(viewHolder);
		} 
		else 
		{
			ViewHolder viewHolder = (ViewHolder) row.getTag();
			tvName = viewHolder.tvName;
			tvSSID = viewHolder.tvSSID;			
			tvSDistance = viewHolder.tvSDistance;
			// Rebinding the holder to the current result keeps the click listener on a recycled
			// row pointing at the right item.
			viewHolder.item = sItem;
		}
		tvName.setText(sItem.name);
		if(!(sItem.item.ssid == null) && !sItem.item.ssid.isEmpty())
		{
			tvSSID.setText(sItem.item.ssid);
			tvSSID.setVisibility(View.VISIBLE);
		}else
			tvSSID.setVisibility(View.GONE);
		
		// A distance of exactly 0, which getDistanceFrom returns when a geo point is missing,
		// gives empty text and hides the distance view.
		String dist = sItem.getDistanceText(new DecimalFormat("#"));
		if(!(dist == null) && !dist.isEmpty())
		{
			tvSDistance.setVisibility(View.VISIBLE);
			tvSDistance.setText(dist);
		}else
			tvSDistance.setVisibility(View.GONE);
		
		
		// Both branches set the colour because a recycled row would otherwise keep the green of an
		// earlier match.
		if(sItem.isMatch())
			row.setBackgroundColor(row.getResources().getColor(R.color.bg_green));
		else
			row.setBackgroundColor(row.getResources().getColor(android.R.color.transparent));
		
		
		return row;
	}
	
	public void setResult(ArrayList<SearchItem> list)
	{
		
		if(mActivity != null)
		{
			// With no last geo point, distances keep whatever values they already had before
			// sorting.
			ParseGeoPoint cur_geo = mActivity.mApplication.mParseDBHelper.getLastUpdateGeo();
			if(cur_geo != null)
			{
				for (int i = 0; i < list.size(); i++) 
				{
		    		SearchItem item = list.get(i);
		    		if(item != null)
		    			item.item.distance = item.getDistanceFrom(cur_geo);
				}
			}
			
			// perfect matches first, the rest ordered by distance
			Collections.sort(list, new Comparator<SearchItem>() 
			{
			    @Override
			    public int compare(SearchItem item1, SearchItem item2) 
			    {
			    	// A match sorts before a non-match, and two matches compare equal and keep
			    	// their input order because Collections.sort is stable. Two non-matches go by
			    	// ascending distance, so 1.2 km comes before 3.5 km.
			    	int retval = -1;
					if(item1.isMatch() && item2.isMatch())	//if perfect for both
						retval =  0;
					else if(!item1.isMatch() && item2.isMatch())
						retval =  1;
					else if(!item1.isMatch() && !item2.isMatch() && (item1.item.distance == item2.item.distance))
						retval =  0;
					else if(!item1.isMatch()  && (item1.item.distance < item2.item.distance))
						retval =  -1;
					else if(!item1.isMatch())
						retval =  1;
					return retval;
			    }
			});
			mSearchResult.clear();
			mSearchResult.addAll(list);
			notifyDataSetChanged();
		}
	}
	
	
	
	public static class ViewHolder 
	{
        public SearchItem item;
        public TextView tvName;      
        public TextView tvSSID;
        public TextView tvSDistance;
        

        public ViewHolder(SearchItem sitem, TextView name, TextView ssid, TextView dist) 
        {
        	item = sitem;
            tvName= name;
            tvSSID = ssid; 
            tvSDistance = dist;
        }
	}
}
