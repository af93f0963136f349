package com.obnobex.wific.tools;

import android.graphics.PointF;

import com.obnobex.wific.Constants;
import com.parse.ParseConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Positions are PointFs holding latitude in x and longitude in y, in degrees; distances are in
 * metres.
 */
public class Tools {

	private static final double EARTH_RADIUS = 6371000; // m

	/**
	 * True when the SSID starts with one of the server config's forbiddenSSIDPrefix entries or the
	 * BSSID with one of its forbiddenBSSIDPrefix entries (BSSIDs compared in any case).
	 */
	public static boolean isForbidden(String ssid, String bssid) {
		ParseConfig config = ParseConfig.getCurrentConfig();

		List<String> ssidPrefixes = config.getList(Constants.CONFIG_FORBIDDEN_SSID_PREFIX);
		if (ssidPrefixes != null && ssid != null) {
			for (String prefix : ssidPrefixes) {
				if (prefix != null && !prefix.isEmpty() && ssid.startsWith(prefix))
					return true;
			}
		}

		List<String> bssidPrefixes = config.getList(Constants.CONFIG_FORBIDDEN_BSSID_PREFIX);
		if (bssidPrefixes != null && bssid != null) {
			String lbssid = bssid.toLowerCase(Locale.US);
			for (String prefix : bssidPrefixes) {
				if (prefix != null && !prefix.isEmpty() && lbssid.startsWith(prefix.toLowerCase(Locale.US)))
					return true;
			}
		}

		return false;
	}

	/**
	 * With bDbCountries true, the countries that have a network class (Constants.DB_SUPPORTED_COUNTRIES);
	 * with bDbCountries false, the countries the settings list (Constants.SUPPORTED_COUNTRIES).
	 */
	public static boolean isSupportedCountry(String country, boolean bDbCountries) {
		return Arrays.asList(bDbCountries ? Constants.DB_SUPPORTED_COUNTRIES : Constants.SUPPORTED_COUNTRIES).contains(country);
	}

	/**
	 * The point reached from point after range metres on the given bearing (degrees clockwise from
	 * north), along a great circle.
	 */
	public static PointF calculateDerivedPosition(PointF point, double range, double bearing) {
		double latA = Math.toRadians(point.x);
		double lonA = Math.toRadians(point.y);
		double angularDistance = range / EARTH_RADIUS;
		double trueCourse = Math.toRadians(bearing);

		double lat = Math.asin(Math.sin(latA) * Math.cos(angularDistance)
				+ Math.cos(latA) * Math.sin(angularDistance) * Math.cos(trueCourse));

		double dlon = Math.atan2(Math.sin(trueCourse) * Math.sin(angularDistance) * Math.cos(latA),
				Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));

		// back into -180..180
		double lon = ((lonA + dlon + 3 * Math.PI) % (2 * Math.PI)) - Math.PI;

		return new PointF((float) Math.toDegrees(lat), (float) Math.toDegrees(lon));
	}

	/**
	 * Great-circle (haversine) distance in metres.
	 */
	public static double getDistanceBetweenTwoPoints(PointF p1, PointF p2) {
		double lat1 = Math.toRadians(p1.x);
		double lat2 = Math.toRadians(p2.x);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(p2.y - p1.y);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return EARTH_RADIUS * c;
	}
}
