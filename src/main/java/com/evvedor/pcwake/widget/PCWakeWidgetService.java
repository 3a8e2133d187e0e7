/*
 * Handles a widget tap. It rebuilds the PC from the intent extras, shows a toast and passes the PC
 * to WakeOnLan to send the packet, then stops.
 */
package com.evvedor.pcwake.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evvedor.pcwake.PC;
import com.evvedor.pcwake.WakeOnLan;

import org.holoeverywhere.widget.Toast;

public class PCWakeWidgetService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private String[] splitMac(String mac) {
		return mac.split(":");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// These extra names match the ones PCWakeWidgetProvider.onReceive puts in; any missing
		// extra reads as null.
		final String name = intent.getStringExtra("name");
		String mac1 = intent.getStringExtra("mac1");
		String mac2 = intent.getStringExtra("mac2");
		String mac3 = intent.getStringExtra("mac3");
		String mac4 = intent.getStringExtra("mac4");
		String mac5 = intent.getStringExtra("mac5");
		String mac6 = intent.getStringExtra("mac6");
		final String ip = intent.getStringExtra("ip");
		final String port = intent.getStringExtra("port");

		String[] macsplit = new String[]{mac1, mac2, mac3, mac4, mac5, mac5};
		if(macsplit.length == 6) {
			// The empty SSID and false match the other places that build a PC for the widget.
			final PC pc = new PC(name, mac1, mac2, mac3, mac4, mac5, mac6, "", ip, port, false);
			Toast.makeText(getApplicationContext(), "Creating and sending packet to " + pc.getName(), Toast.LENGTH_SHORT).show();
			new WakeOnLan().execute(pc, this);  // Sending packet
		} else {
			Toast.makeText(getApplicationContext(), "Invalid MAC Address", Toast.LENGTH_SHORT).show();
		}
		// The service stops as soon as the WakeOnLan call returns; START_REDELIVER_INTENT asks the
		// system to resend the intent if the process dies first.
		stopSelf();
		return START_REDELIVER_INTENT;
	}

}
