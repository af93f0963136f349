/*
 * Wraps a WifiItem for search results with a display name and a perfect-match flag, and offers
 * distance and BSSID format checks.
 */
package com.obnobex.wific;

import com.parse.ParseGeoPoint;

import java.text.DecimalFormat;

public class SearchItem
{
	public WifiItem item;
	public String name;
	private boolean bPerfectMatch;
		
	
	public SearchItem(WifiItem witem)
	{
		item = witem;
		name = witem.name;
		bPerfectMatch = false;
	}
	
	public ParseGeoPoint getGeo()
	{
		 return item.geopoint;
	}
	
	public boolean isEqual(WifiItem dupl)
	{
		// True only when both items have a non-null BSSID and SSID and both pairs are equal.
		return(item != null && item.bssid != null && item.ssid != null &&
				dupl != null && dupl.bssid != null && dupl.ssid != null &&
				item.bssid.equals(dupl.bssid) && item.ssid.equals(dupl.ssid));
	}
	
	public double getDistanceFrom(ParseGeoPoint geo)
	{
		// Returns 0.0 when either point is missing, which the distance text treats as no distance.
		if(geo == null || item.geopoint == null)
			return 0.0;
		return geo.distanceInKilometersTo(item.geopoint);
	}
	
	
	public static boolean isBSSIDAcc(String bSSID)
	{
		if(bSSID == null || bSSID.isEmpty() || bSSID.length() < 6)
			return false;
		// Accepts six hex pairs joined by colons or hyphens, for example 00:1A:2B:3C:4D:5E.
		return bSSID.matches("(?:[A-Fa-f0-9]{2}[:-]){5}(?:[A-Fa-f0-9]{2})");
		
	}
	
	public static boolean isBSSID(String bSSID)
	{
		if(bSSID == null || bSSID.isEmpty() || bSSID.length() < Constants.MIN_BSSID_LENGTH 
				|| !bSSID.contains(":"))
			return false;
		else
			
			return true;
	}
	
	public String getDistanceText(DecimalFormat formatter)
	{
		 return item.getDistanceText(formatter);
	}
	
	public void setMatch(boolean bMatch)
	{
		bPerfectMatch = bMatch;
	}
	
	public boolean isMatch()
	{
		return bPerfectMatch;
	}
	
}
