/*
 * Defines the widget table, which links each home screen app widget id to the id of one saved PC,
 * and creates or drops that table.
 */
package com.evvedor.pcwake.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class WidgetTable {

	// Database table
	public static final String TABLE_PC = "pc";
	public static final String TABLE_WIDGET = "widget";

	public static final String KEY_ID = "_id";
	/**
	 * Holds the id the system gives a placed app widget, not a PC id.
	 */
	public static final String KEY_APPWIDGETID = "appWidgetId";
	public static final String KEY_PC = "pc";

	// Database creation SQL statement
	private static final String CREATE_WIDGET_TABLE =
			"CREATE TABLE " + TABLE_WIDGET + "(" +
					KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					KEY_APPWIDGETID + " INTEGER," +
					KEY_PC + " INTEGER," +
					"FOREIGN KEY(" + KEY_PC + ") REFERENCES " +
					TABLE_PC + "(" + PcTable.KEY_ID + "))";

	// Method is called during creation of the database
	public static void onCreate(SQLiteDatabase database) {
		if(!database.isReadOnly()) {
			// Enable foreign key constraints
			database.execSQL("PRAGMA foreign_keys=ON;");
		}
		database.execSQL(CREATE_WIDGET_TABLE);
	}


	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	                             int newVersion) {
		Log.w(PcTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion + ", which will delete all old data!");
		// Only the widget table is dropped here; the pc table is handled by PcTable.onUpgrade.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGET);
		onCreate(database);

	}
}
