/*
 * Robolectric tests checking that a Wi-Fi connectivity broadcast starts PCWakeService, which wakes
 * only saved PCs flagged true on the joined network. The helper fakes Wi-Fi state and SSID through
 * shadows, broadcasts, and drains the main looper so the receiver runs before tests inspect
 * started services and received MACs.
 */
package com.evvedor.pcwake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class WifiWakeTest extends AppTest {

	/** Sets Wi-Fi to HomeNet, connected or not, and sends the connectivity broadcast. */
	private void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, connected));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcasts are delivered on the main looper, so without idling no service start would be
		// observed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void joiningWifiWakesItsAutoPcs() throws Exception {
		savePc("Desk", "aa", "HomeNet", true);
		savePc("Den", "bb", "HomeNet", false);
		savePc("Lab", "cc", "OtherNet", true);
		savePc("Attic", "dd", "HomeNet", true);
		// Disconnecting first makes the next connect a transition.
		wifi(false);
		wifi(true);
		Intent started = shadowOf(app).peekNextStartedService();
		// The extra carries the SSID wrapped in quotes.
		assertEquals("\"HomeNet\"", started.getStringExtra("ssid"));
		runStartedServices();
		String macs = receiveMac() + receiveMac();
		// Packet order is not fixed, so either concatenation passes; Den is flagged false and Lab
		// is on OtherNet.
		assertEquals(true, macs.equals("aadd") || macs.equals("ddaa"));
		assertNoPacket();
	}

	@Test
	public void wakesOncePerConnection() throws Exception {
		wifi(false);
		wifi(true);
		assertEquals(PCWakeService.class.getName(), shadowOf(app).getNextStartedService()
				.getComponent().getClassName());
		// A repeated connected broadcast with no disconnect between must start nothing.
		wifi(true);
		assertNull(shadowOf(app).getNextStartedService());
		wifi(false);
		wifi(true);
		assertEquals("com.evvedor.pcwake.SSID_WAKE_INTENT", shadowOf(app)
				.getNextStartedService().getAction());
	}
}
