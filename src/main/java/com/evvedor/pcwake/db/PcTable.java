/*
 * Defines the SQLite table for saved PC records and builds or rebuilds it when the database helper
 * asks. Each record stores a display name, a MAC address split across six text columns, an SSID,
 * an IP, a port kept as text, an auto flag and an app widget id. Other classes use the KEY_
 * constants as column names in their content provider queries and projections.
 */
package com.evvedor.pcwake.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PcTable {

	// Database table
	public static final String TABLE_PC = "pc";
	/**
	 * Named _id because Android cursor adapters need a column with that name, and the widget
	 * configuration list binds these rows directly.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_MAC1 = "mac1";
	public static final String KEY_MAC2 = "mac2";
	public static final String KEY_MAC3 = "mac3";
	public static final String KEY_MAC4 = "mac4";
	public static final String KEY_MAC5 = "mac5";
	public static final String KEY_MAC6 = "mac6";
	public static final String KEY_SSID = "ssid";
	public static final String KEY_IP = "ip";
	public static final String KEY_PORT = "port";
	public static final String KEY_AUTO = "auto";
	public static final String KEY_APPWIDGETID = "appwidgetid";

	// Database creation SQL statement
	private static final String CREATE_PC_TABLE =
			"CREATE TABLE " + TABLE_PC + "(" +
					KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					KEY_NAME + " TEXT," +
					KEY_MAC1 + " TEXT," +
					KEY_MAC2 + " TEXT," +
					KEY_MAC3 + " TEXT," +
					KEY_MAC4 + " TEXT," +
					KEY_MAC5 + " TEXT," +
					KEY_MAC6 + " TEXT," +
					KEY_SSID + " TEXT," +
					KEY_IP + " TEXT," +
					KEY_PORT + " TEXT," +
					KEY_AUTO + " INTEGER," +
					KEY_APPWIDGETID + " INTEGER)";

	public static void onCreate(SQLiteDatabase database) {
		// SQLite turns foreign key checks off for each connection by default, so they are switched
		// on before the table is created; this step is skipped on a read-only handle.
		if(!database.isReadOnly()) {
			// Enable foreign key constraints
			database.execSQL("PRAGMA foreign_keys=ON;");
		}
		database.execSQL(CREATE_PC_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(PcTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion + ", which will delete all old data!");
		// The upgrade throws data away: the table is dropped and then recreated empty by onCreate.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_PC);
		onCreate(database);
	}
}
