/*
 * Listens for connectivity changes and, once per Wi-Fi connection, reads the current SSID. It then
 * starts PCWakeService with SSID_WAKE_INTENT and the SSID as an extra. The static flag blocks
 * repeats until Wi-Fi is seen disconnected.
 */
package com.evvedor.pcwake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class PCWakeBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Static so it holds across receiver instances for as long as the process lives; it is reset
	 * on disconnect.
	 */
	private static boolean firstConnect = true;
	private String ssid = "";
	private final String SSID_WAKE_INTENT = "com.evvedor.pcwake.SSID_WAKE_INTENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// With no Wi-Fi network info, the broadcast is ignored and the flag is left unchanged.
		if (info != null) {
			if (info.isConnected()) {
				if (firstConnect) {
					WifiManager wifiManager = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// The SSID is passed on exactly as WifiManager returns it, with no quotes
					// stripped.
					ssid = wifiInfo.getSSID();
					Intent serviceIntent = new Intent(context, PCWakeService.class);
					serviceIntent.setAction(SSID_WAKE_INTENT);
					serviceIntent.putExtra("ssid", ssid);
					context.startService(serviceIntent);
					// Further "connected" broadcasts during the same connection do not start the
					// service again.
					firstConnect = false;
				}
			} else {
				// When Wi-Fi is disconnected.
				firstConnect = true;
			}
		}
	}
}
