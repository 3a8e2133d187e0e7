package com.evvedor.pcwake;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.holoeverywhere.widget.Toast;

/*
 * Sends out a Wake on Lan Magic packet.
 * 
 * The first parameter is the target PC, which provides the IP address, MAC address
 * and port. An optional second parameter is the context used to show the result.
 * 
*/

public class WakeOnLan extends AsyncTask<Object, Void, Boolean> {
	
	static MainActivity mp;
	static Context context;
	boolean hasContext;
	PC item;
	boolean sent;
	private String name;
	
	@Override
	protected Boolean doInBackground(Object... params) {
		item = (PC) params[0];
		sent = sendWOL(item);
		name = item.getName();
		if (params.length > 1){
			try {
				// params[1] is tried as a MainActivity first, then as a Service. Any other type
				// throws from the second cast.
				context = (MainActivity) params[1];
			} catch (ClassCastException e){
				context = (Service) params[1];
			}
			hasContext = true;
		} else {
			context = null;
			hasContext = false;
		}
		
		return sent;
	}
	
	@Override
	protected void onPostExecute(Boolean sent) {
		// The result is shown only when a context was passed. onPostExecute runs on the UI thread,
		// so the Toast can be shown here.
		if (hasContext){
			if (sent){
				Toast.makeText(context, "Packet sent to " +name,Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Failed to send packet to " +name,Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public static boolean sendWOL(PC pc) {
        boolean sent = false;
 
        // Get data from PC class
        String ip = null;
        String mac = null;
        int port = 0;
        
        ip = pc.getIp().replaceAll("\\s","");
        mac = pc.getFormattedMac();

        try {
            port = Integer.parseInt(pc.getPort());
            // Magic packet: 6 bytes of 0xff followed by the MAC address repeated 16 times
            byte[] macBytes = getMacBytes(mac);
            // With a 6-byte MAC this is 6 + 16 * 6 = 102 bytes.
            byte[] bytes = new byte[6 + 16 * macBytes.length];
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }
            // Copies start at offsets 6, 12, …, 96, and the last copy ends exactly at byte 102.
            for (int i = 6; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }

            InetAddress address = InetAddress.getByName(ip);
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
            DatagramSocket socket = new DatagramSocket();
            try {
                socket.send(packet);
            } finally {
                socket.close();
            }
            sent = true;
        } catch (Exception e) {
        }

        return sent;
    }
	
	private static byte[] getMacBytes(String mac) throws IllegalArgumentException {
	    byte[] bytes = new byte[6];
	    // The MAC is split on ':' or '-' and must give exactly six parts, as in
	    // "00:1A:2B:3C:4D:5E". Each part is read as hex, so "1A" is 26. The byte cast keeps only
	    // the low 8 bits, so "1FF" becomes 0xFF.
	    String[] hex = mac.split("(\\:|\\-)");
	    if (hex.length != 6) {
	        throw new IllegalArgumentException("Invalid MAC Address");
	    }
	    try {
	        for (int i = 0; i < 6; i++) {
	            bytes[i] = (byte) Integer.parseInt(hex[i], 16);
	        }
	    } catch (NumberFormatException e) {
	        throw new IllegalArgumentException("Invalid hex digit in MAC Address");
	    } 
	    return bytes;
	}

}
