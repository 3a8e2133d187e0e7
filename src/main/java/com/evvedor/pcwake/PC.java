/*
 * Serializable value object describing one PC: its name, six MAC octets kept as separate strings,
 * SSID, IP, port and auto flag, plus an optional id and widget id. Instances are deserialized from
 * the old file list or built from cursor rows to be handed to WakeOnLan.
 */
package com.evvedor.pcwake;

import java.io.Serializable;
import java.util.Locale;

public class PC implements Serializable {

	/**
	 * A fixed serialVersionUID lets getList deserialize a stored list as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String name, mac1, mac2, mac3, mac4, mac5, mac6, ssid, ip, port;
	private boolean isAuto;
	/**
	 * Captured when the object is built and serialized with it; it is used only for upper-casing
	 * the MAC.
	 */
	private Locale loc = Locale.getDefault();
	private int appWidgetID;

	public PC(int id, String name, String mac1, String mac2, String mac3,
			String mac4, String mac5, String mac6, String ssid, String ip,
			String port, boolean auto) {
		this.id = id;
		this.name = name;
		this.mac1 = mac1;
		this.mac2 = mac2;
		this.mac3 = mac3;
		this.mac4 = mac4;
		this.mac5 = mac5;
		this.mac6 = mac6;
		this.ssid = ssid;
		this.ip = ip;
		this.port = port;
		this.isAuto = auto;
		// -1 marks a PC with no widget assigned until setAppWidgetID is called.
		this.appWidgetID = -1;
	}

	/**
	 * This constructor leaves id at its default of 0.
	 */
	public PC(String name, String mac1, String mac2, String mac3, String mac4,
			String mac5, String mac6, String ssid, String ip, String port,
			boolean auto) {
		this.name = name;
		this.mac1 = mac1;
		this.mac2 = mac2;
		this.mac3 = mac3;
		this.mac4 = mac4;
		this.mac5 = mac5;
		this.mac6 = mac6;
		this.ssid = ssid;
		this.ip = ip;
		this.port = port;
		this.isAuto = auto;
		this.appWidgetID = -1;
	}

	public int getID() {
		return this.id;
	}

	public void setID(int newID) {
		this.id = newID;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Octets "aa","bb","cc","dd","ee","ff" give "AA:BB:CC:DD:EE:FF".
	 */
	public String getFormattedMac() {
		return mac1.toUpperCase(loc) + ":" + mac2.toUpperCase(loc) + ":"
				+ mac3.toUpperCase(loc) + ":" + mac4.toUpperCase(loc) + ":"
				+ mac5.toUpperCase(loc) + ":" + mac6.toUpperCase(loc);
	}

	/**
	 * Indices run from 1 to 6; any other index returns an empty string.
	 */
	public String getMac(int i) {
		String val = "";
		switch (i) {
		case 1:
			val = mac1;
			break;
		case 2:
			val = mac2;
			break;
		case 3:
			val = mac3;
			break;
		case 4:
			val = mac4;
			break;
		case 5:
			val = mac5;
			break;
		case 6:
			val = mac6;
			break;
		}
		return val;
	}

	public String getSsid() {
		// Returns the SSID wrapped in double quotes, so home becomes "home"; callers that store it
		// strip the quotes.
		return "\"" + this.ssid + "\"";
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}

	public boolean getIsAuto() {
		return this.isAuto;
	}

	public int getIsAutoInt() {
		return (isAuto) ? 1 : 0;
	}

	public void setIsAuto(boolean newauto) {
		this.isAuto = newauto;
	}

	public void setIsAutoInt(int newauto) {
		// Only 1 counts as true; 0, 2 or -1 all give false.
		boolean isauto = (newauto == 1);
		this.isAuto = isauto;
	}

	public void setAppWidgetID(int appWidgetID) {
		this.appWidgetID = appWidgetID;
	}

	public int getAppWidgetID() {
		return appWidgetID;
	}
}
