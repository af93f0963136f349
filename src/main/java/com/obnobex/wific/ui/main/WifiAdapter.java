/*
 * Backs a list view with one row per WifiItem, showing its SSID, its distance in meters from the
 * activity's current location, and a background chosen by network type. Rows are recycled through
 * a ViewHolder stored as the view tag. The click listener is attached once per inflated row and
 * reads the holder when clicked, so a recycled row opens details for the item it currently shows.
 * updateList only swaps the backing list and does not notify observers itself.
 */
package com.obnobex.wific.ui.main;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnobex.wific.R;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;
import com.parse.ParseGeoPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WifiAdapter extends BaseAdapter {

    /**
     * Caches a row's two text views plus the item currently bound to it; wifiItem is not final
     * because recycling rebinds it.
     */
    public static class ViewHolder {
        public WifiItem wifiItem;
        public final TextView tvTLIName;
        public final TextView tvTLIDistance;

        public ViewHolder(WifiItem wifiItem, TextView tvTLIName, TextView tvTLIDistance) {
            this.wifiItem = wifiItem;
            this.tvTLIName = tvTLIName;
            this.tvTLIDistance = tvTLIDistance;
        }
    }

    ArrayList<WifiItem> mWifiList;
    private LayoutInflater inflater;
    private WificActivity fragmentActivity;
    private DecimalFormat formatter;

    public WifiAdapter (FragmentActivity fragmentActivity, ArrayList<WifiItem> wifiList) {
        this.fragmentActivity = (WificActivity)fragmentActivity;
        inflater = (LayoutInflater)fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWifiList = wifiList;
        // Pattern "#" prints whole numbers only, e.g. 123.6 becomes "124".
        formatter = new DecimalFormat("#");
    }

    public void updateList(ArrayList<WifiItem> list) {
        mWifiList = list;
    }

    @Override
    public int getCount() {
        return mWifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return mWifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay tied to an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        WifiItem wifiItem = mWifiList.get(position);
        TextView tlName = null;
        TextView tlDistance = null;
        // A fresh row is inflated, gets its views, a click listener and a new holder; a recycled
        // row reuses its holder and only swaps in the new item.
        if (view == null) {
            view = inflater.inflate(R.layout.wifi_row, parent, false);
            tlName = (TextView) view.findViewById(R.id.textViewWName);
            tlDistance = (TextView) view.findViewById(R.id.textViewWDistance);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object obj = v.getTag();
                    if (obj != null) {
                        ViewHolder holder = (ViewHolder) obj;
                        WifiAdapter.this.fragmentActivity.showWifiDetails(holder.wifiItem, true, false);
                    }
                }
            });

            ViewHolder viewHolder = new ViewHolder(wifiItem, tlName, tlDistance);
            view.setTag(viewHolder);
        } else {
            ViewHolder viewholder = (ViewHolder) view.getTag();
            tlName = viewholder.tvTLIName;
            tlDistance = viewholder.tvTLIDistance;

            viewholder.wifiItem = wifiItem;
        }
        tlName.setText(wifiItem.getSSIDNotNull());

        ParseGeoPoint geo = wifiItem.geopoint;
        ParseGeoPoint currentGeoPoint = fragmentActivity.getCurrentGeoPoint();
        if (currentGeoPoint != null && geo != null) {
            // distanceInKilometersTo times 1000 gives meters, e.g. 0.25 km becomes 250 and shows
            // "250 m".
            double dist = geo.distanceInKilometersTo(currentGeoPoint) * 1000;
            tlDistance.setText(formatter.format(dist) + " m");
        }
        else
        {
            // Cleared when either point is missing, so a recycled row does not keep the previous
            // item's distance.
            tlDistance.setText("");
        }

        // Set on every bind because a recycled row may carry another item's background.
        view.setBackgroundResource(getBGResource(wifiItem, view.getResources()));
        return view;
    }

    /**
     * Precedence: a null item is transparent, an extra network is black whatever its password
     * state, otherwise open networks are green and password ones red; getBGResource follows the
     * same order.
     */
    public static int getBGColor(WifiItem wifiItem, Resources resources)
    {
       if (wifiItem == null)
       {
           return resources.getColor(android.R.color.transparent);
       }
        else if (wifiItem.bExtraNetwork)
        {
            return resources.getColor(R.color.bg_black);
        }
        else
        {
            if (wifiItem.noPassword)
            {
                return resources.getColor(R.color.bg_green);
            }
            else
            {
                return resources.getColor(R.color.bg_red);
            }
        }
    }

    public static int getBGResource(WifiItem wifiItem, Resources resources)
    {
        // Starting at red means a null item also gets the red gradient.
        int resource = R.drawable.red_gradient;
        if (wifiItem==null)
        {
        }
        else if (wifiItem.bExtraNetwork)
        {
            resource = R.drawable.black_gradient;
        }
        else
        {
            if (wifiItem.noPassword)
            {
                resource = R.drawable.green_gradient;
            }
            else
            {
                resource = R.drawable.red_gradient;
            }
        }

        return resource;
    }
}
