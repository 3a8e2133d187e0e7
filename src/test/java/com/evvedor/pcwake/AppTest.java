/*
 * Base for the Robolectric tests. Each test gets the application and a UDP socket on loopback with
 * a system-chosen port, which plays the PC. savePc writes rows that point at that socket, so wake
 * packets the app sends arrive at receiveMac. runStartedServices runs the services the app asked
 * to start, and waitFor polls a condition while draining the main looper. The socket is closed
 * after each test.
 */
package com.evvedor.pcwake;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.evvedor.pcwake.contentprovider.PcContentProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared setup: the app, PCs saved through the provider, and a UDP listener as the PC. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected DatagramSocket pcSocket;

	@Before
	public void setUpApp() throws Exception {
		// HoloEverywhere's LayoutInflater needs these packages defined before it loads.
		Class<?>[] packages = { android.webkit.WebView.class, android.view.View.class,
				TextView.class, android.support.v4.view.ViewPager.class,
				org.holoeverywhere.widget.TextView.class };
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; savePc reads it back for each saved row.
		pcSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The timeout makes receiveMac fail instead of hanging when no packet arrives.
		pcSocket.setSoTimeout(5000);
	}

	@After
	public void closeSocket() {
		pcSocket.close();
	}

	protected Uri savePc(String name, String mac1, String ssid, boolean auto) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("mac1", mac1);
		// mac2 to mac6 get "02" to "06", so a saved PC's MAC is the given first octet followed by
		// 02:03:04:05:06.
		for (int i = 2; i <= 6; i++) {
			values.put("mac" + i, "0" + i);
		}
		values.put("ssid", ssid);
		values.put("ip", "127.0.0.1");
		// The port is stored as text, as the form writes it.
		values.put("port", Integer.toString(pcSocket.getLocalPort()));
		values.put("auto", auto ? 1 : 0);
		return app.getContentResolver().insert(PcContentProvider.CONTENT_URI, values);
	}

	/** The next magic packet at the PC's listener: six 0xFF, then the MAC sixteen times. */
	protected String receiveMac() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[200], 200);
		pcSocket.receive(packet);
		byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
		// 102 bytes is 6 header bytes plus 16 copies of a 6-byte MAC; 0xFF read as a signed byte
		// is -1.
		assertTrue(data.length == 102 && data[0] == -1 && data[5] == -1);
		// Only the first MAC byte is returned, as two lowercase hex digits; "aa" saved in mac1
		// comes back as "aa".
		String mac = String.format("%02x", data[6]);
		for (int i = 6; i < 102; i++) {
			// Each byte must equal the byte at the same offset in the first copy; for example i =
			// 13 is compared with data[7].
			assertTrue(data[i] == data[6 + (i - 6) % 6]);
		}
		return mac;
	}

	protected void assertNoPacket() throws Exception {
		// The timeout stays at 300 ms for the rest of the test.
		pcSocket.setSoTimeout(300);
		try {
			pcSocket.receive(new DatagramPacket(new byte[200], 200));
			throw new AssertionError("unexpected packet");
		} catch (java.net.SocketTimeoutException expected) {
		}
	}

	/** Plays the system's part: runs each service the app has started. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() throws Exception {
		Intent intent;
		// Services started while another runs join the queue, and the loop drains them too.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent
					.getComponent().getClassName());
			// Runs onCreate, then onStartCommand with flags 0 and start id 1, on this thread.
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of about 10 ms each, so roughly five seconds, running queued
		// main-thread work between checks.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails here if the condition never became true.
		assertTrue(condition.call());
	}

	protected String toast() {
		// Returns null when no toast has been shown yet.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}
}
