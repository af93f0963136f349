/*
 * Draws WifiItem markers on a Google Map through the maps clustering library: every cluster uses
 * one dark green colour whatever its size, and each single item gets a coloured circle with a
 * white wifi glyph on top. One icon per entry of WifiItem.MARKER_COLOR_IDS is built in the
 * constructor and picked per item by getResourceMapMarkerIndex.
 */
package com.obnobex.wific.ui.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

import com.obnobex.wific.R;
import com.obnobex.wific.WifiItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

public class WifiRenderer extends DefaultClusterRenderer<WifiItem> {
    private final IconGenerator mIconGenerator;
    private final Context mContext;
    /**
     * Set once from dark_green in the constructor; getColor returns it for every cluster size.
     */
    private int clusterColor = 0;
    private final BitmapDescriptor[] markerIcons;

    @Override
    protected int getColor(int clusterSize) {
        return clusterColor;
    }


    public WifiRenderer(final Context context, final Resources res, GoogleMap map, ClusterManager<WifiItem> clusterManager) {
        super(context, map, clusterManager);
        this.mContext = context;

        mIconGenerator = new IconGenerator(mContext);
        // A bare View as content, so the generated icon shows only the background set in
        // makeMarkerIcon.
        mIconGenerator.setContentView(new View(context));
        mIconGenerator.setTextAppearance(R.style.amu_ClusterIcon_TextAppearance);

        clusterColor = res.getColor(R.color.dark_green);
        // Built once so markerIcons indices line up with MARKER_COLOR_IDS. getResourceMapMarkerIndex must
        // stay within that range.
        markerIcons = new BitmapDescriptor[WifiItem.MARKER_COLOR_IDS.length];
        for (int i=0; i<WifiItem.MARKER_COLOR_IDS.length; i++)
        {
            markerIcons[i] = makeMarkerIcon(res, res.getColor(WifiItem.MARKER_COLOR_IDS[i]));
        }
    }

    /**
     * Layers a circle in the given colour under the wifi drawable scaled to 48 by 48 pixels
     * without filtering, and renders it through the shared IconGenerator. Each call replaces the
     * generator's background, so icons are produced one at a time and turned into descriptors
     * immediately.
     */
    private BitmapDescriptor makeMarkerIcon(final Resources res, int color) {
        ShapeDrawable coloredCircleBackground = new ShapeDrawable(new OvalShape());
        coloredCircleBackground.getPaint().setColor(color);

        Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.ic_wifi_white);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, 48, 48, false);

        Drawable d = new BitmapDrawable(res, resizedBitmap);

        LayerDrawable background = new LayerDrawable(new Drawable[]{
                coloredCircleBackground,
                d
        });
        mIconGenerator.setBackground(background);

        // makeIcon renders the current background into a new bitmap, so later setBackground calls
        // leave earlier descriptors unchanged.
        return BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon());
    }

    /**
     * Looks up a prebuilt descriptor, so no bitmap work happens per marker.
     */
    @Override
    protected void onBeforeClusterItemRendered(WifiItem wifiItem, MarkerOptions markerOptions) {
        // Draw a single Wifi location
        markerOptions.icon(markerIcons[wifiItem.getResourceMapMarkerIndex()]);
    }
}
