package com.obnobex.wific;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Builds the Wi-Fi configuration of a shared network and connects to it.
 */
public class WifiConfigManager
{
	private static final String TYPE_WEP = "WEP";
	private static final String TYPE_WPA = "WPA";
	private static final String TYPE_OPEN = "OPEN";

	/**
	 * The security of a scanned network, read from its capabilities, e.g. "[WPA2-PSK-CCMP][ESS]"
	 * gives "WPA".
	 */
	public static String getSecurityNetworkTypeString(ScanResult scanResult)
	{
		String cap = scanResult.capabilities == null ? "" : scanResult.capabilities;

		if (cap.contains("WEP"))
			return TYPE_WEP;

		if (cap.contains("WPA") || cap.contains("PSK") || cap.contains("RSN") || cap.contains("SAE"))
			return TYPE_WPA;

		return TYPE_OPEN;
	}

	/**
	 * Adds the network, or updates it when it is already configured, with the password its type
	 * needs, then enables it and connects.
	 */
	public static void configure(WifiManager wifiManager, String ssid, String password, String networkType)
	{
		String quotedSSID = quote(ssid);

		WifiConfiguration config = findConfiguredNetwork(wifiManager, quotedSSID);
		if (config == null)
			config = new WifiConfiguration();

		config.SSID = quotedSSID;
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		if (TYPE_WEP.equals(networkType))
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			// a hex key goes as it is, a text key in quotes
			config.wepKeys[0] = isHexWepKey(password) ? password : quote(password);
			config.wepTxKeyIndex = 0;
		}
		else if (TYPE_WPA.equals(networkType))
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = quote(password);
		}
		else
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		int networkId;
		if (config.networkId == -1)
			networkId = wifiManager.addNetwork(config);
		else
			networkId = wifiManager.updateNetwork(config);

		if (networkId != -1)
		{
			wifiManager.enableNetwork(networkId, true);
			wifiManager.saveConfiguration();
			wifiManager.reconnect();
		}
	}

	private static WifiConfiguration findConfiguredNetwork(WifiManager wifiManager, String quotedSSID)
	{
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

		if (configs != null)
		{
			for (WifiConfiguration config : configs)
			{
				if (quotedSSID.equals(config.SSID))
					return config;
			}
		}

		return null;
	}

	private static String quote(String s)
	{
		return "\"" + s + "\"";
	}

	private static boolean isHexWepKey(String key)
	{
		if (key == null)
			return false;

		int len = key.length();
		return (len == 10 || len == 26 || len == 58) && key.matches("[0-9A-Fa-f]+");
	}
}
