package com.evvedor.pcwake;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import com.evvedor.pcwake.contentprovider.PcContentProvider;

/*
 * Wake Background Service
 * 
 * This service is a go between in between the BroadcastReceiver and the main MainActivity
 * It is used to receive a command from either the BroadcastReceiver or the MainActivity to 
 * send out a Magic Packet (WakeOnLan) to wake up the associated PC where the actual Magic Packet is sent 
 * to the wake the PC. If neither intent comes through then the service is immediately terminated as the
 * service is supposed to just be a middle man between a receiver and a PC.
 * 
 * */



public class PCWakeService extends Service {
	public PCWakeBroadcastReceiver broadcastReceiver;
	public IntentFilter intentFilter;
	private int id;
	private String ssid = ""; 

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		
		// Register the Broadcast Receiver in the Service
		super.onCreate();

		IntentFilter intentFilter = new IntentFilter();
		// Wi-Fi state changes are received only while this service is alive. It registers in
		// onCreate and unregisters in onDestroy.
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		// Instantiate the broadcast receiver
		broadcastReceiver = new PCWakeBroadcastReceiver();

		// Registers the receiver and its intent filters
		this.registerReceiver(broadcastReceiver, intentFilter);
		
	}

	@Override
	public void onDestroy() {
		// Unregister the Broadcast Receiver
		this.unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		ContentResolver cr = getContentResolver();
		// Columns are read by name below, so their order here does not matter.
		String[] projection = { "name",
				"mac1","mac2","mac3","mac4","mac5","mac6",
				"ssid","ip","port",
				"auto"
			};			
		
		/* 
		 * Check which intent was passed to the service
		 * 
		 * */
		if ("com.evvedor.pcwake.SSID_WAKE_INTENT".equals(intent.getAction())){
			// Get SSID from the passed in intent from the receiver	
			try {
				// Saved SSIDs are compared without quotes, so "\"HomeNet\"" becomes HomeNet before
				// matching.
				ssid = intent.getStringExtra("ssid");
				// Strip the quotes surrounding the SSID
				ssid = ssid.replace("\"", "");
			} catch (Exception e){
				e.printStackTrace();
			}				
			// Invoke the Content Provider to retrieve all the rows with auto wake enabled
			String[] columnArgs = { "1" };
			Cursor cursor = cr.query(PcContentProvider.CONTENT_URI,
					projection, "auto=?", columnArgs, null);
	
			
			// Extract values from row into strings 
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					String mac1 = cursor.getString(cursor.getColumnIndexOrThrow("mac1"));
					String mac2 = cursor.getString(cursor.getColumnIndexOrThrow("mac2"));
					String mac3 = cursor.getString(cursor.getColumnIndexOrThrow("mac3"));
					String mac4 = cursor.getString(cursor.getColumnIndexOrThrow("mac4"));
					String mac5 = cursor.getString(cursor.getColumnIndexOrThrow("mac5"));
					String mac6 = cursor.getString(cursor.getColumnIndexOrThrow("mac6"));
					String cssid = cursor.getString(cursor.getColumnIndexOrThrow("ssid"));
					String ip = cursor.getString(cursor.getColumnIndexOrThrow("ip"));
					String port = cursor.getString(cursor.getColumnIndexOrThrow("port"));		
					boolean auto;
					// Any stored value other than exactly 1 counts as off.
					if (cursor.getInt(cursor.getColumnIndexOrThrow("auto")) == 1){
						auto = true;
					} else {
						auto = false;
					}
					// Only PCs saved for the current network are woken. If the "ssid" extra is
					// missing, ssid becomes null and no row matches.
					if (cssid.equals(ssid)){
						PC pc = new PC(name,mac1,mac2,mac3,mac4,mac5,mac6,cssid,ip,port,auto);
						new WakeOnLan().execute(pc, this);					
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else if ("com.evvedor.pcwake.WAKE_BUTTON_INTENT".equals(intent.getAction())){
			try{
				// If the extra is missing, id is -1 and that value is queried as is.
				id = intent.getIntExtra("com.evvedor.pcwake.wakeid", -1);
			} catch (Exception e){
				e.printStackTrace();
			}
			String[] columnArgs = { Integer.toString(id) };
			
			Cursor cursor = cr.query(PcContentProvider.CONTENT_URI,
					projection, "_id=?", columnArgs, null);
			
			if (cursor.moveToFirst()) {
				// retrieve all values associated with the clicked row
				
				String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				String mac1 = cursor.getString(cursor.getColumnIndexOrThrow("mac1"));
				String mac2 = cursor.getString(cursor.getColumnIndexOrThrow("mac2"));
				String mac3 = cursor.getString(cursor.getColumnIndexOrThrow("mac3"));
				String mac4 = cursor.getString(cursor.getColumnIndexOrThrow("mac4"));
				String mac5 = cursor.getString(cursor.getColumnIndexOrThrow("mac5"));
				String mac6 = cursor.getString(cursor.getColumnIndexOrThrow("mac6"));
				String cssid = cursor.getString(cursor.getColumnIndexOrThrow("ssid"));
				String ip = cursor.getString(cursor.getColumnIndexOrThrow("ip"));
				String port = cursor.getString(cursor.getColumnIndexOrThrow("port"));		
				boolean auto = cursor.getInt(cursor.getColumnIndexOrThrow("auto")) == 1;				
					PC pc = new PC(name,mac1,mac2,mac3,mac4,mac5,mac6,cssid,ip,port,auto);
					// Send the wake packet here!
					new WakeOnLan().execute(pc, this);	
			}
			cursor.close();
		}
		// The work runs in WakeOnLan's background task, so the service stops itself right away.
		// onDestroy then unregisters the Wi-Fi receiver.
		this.stopSelf();
		return Service.START_REDELIVER_INTENT ;
	}
}
