package com.evvedor.pcwake.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens pctable.db, which holds both the pc and widget tables.
 */
public class PcDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "pctable.db";
	private static final int DATABASE_VERSION = 1;

	public PcDatabaseHelper(Context context) {
		// Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on databases already
		// installed.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		// The pc table is created first because widget rows reference pc._id.
		PcTable.onCreate(database);
		WidgetTable.onCreate(database);
	}

	// Method is called during an upgrade of the database,
	// e.g. if you increase the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		PcTable.onUpgrade(database, oldVersion, newVersion);
		WidgetTable.onUpgrade(database, oldVersion, newVersion);
	}
}
