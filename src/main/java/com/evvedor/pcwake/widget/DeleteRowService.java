/*
 * Removes widget-to-PC link rows through the content provider, either for one removed app widget
 * or for every widget tied to a deleted PC. Both cases first query the matching row ids and then
 * delete each row through its own URI. All of this runs inside onStartCommand, after which the
 * service stops itself.
 */
package com.evvedor.pcwake.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.evvedor.pcwake.MainActivity;
import com.evvedor.pcwake.contentprovider.PcContentProvider;
import com.evvedor.pcwake.db.WidgetTable;

public class DeleteRowService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Bundle extras = intent.getExtras();

		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
			// Put into the intent by PCWakeWidgetProvider when the system reports that a widget
			// was removed.
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			String[] projection = {WidgetTable.KEY_ID};
			String[] selectionArgs = new String[]{Integer.toString(appWidgetId)};
			String selection = WidgetTable.KEY_APPWIDGETID + "=?";
			// The selection matches the appWidgetId column, so a widget id such as 42 selects
			// every link row for that widget.
			Cursor cursor = getContentResolver().query(PcContentProvider.CONTENT_URI_WIDGET, projection, selection,
					selectionArgs, null);
			if (cursor.moveToFirst()) {
				do {
					int widgetRowId = cursor.getInt(cursor.getColumnIndexOrThrow(WidgetTable.KEY_ID));
					deleteRow(widgetRowId);
				} while (cursor.moveToNext());

			} else {
				Log.d("PCWAKE", "CURSOR EMPTY");
			}
			cursor.close();

		} else if (MainActivity.DELETE_INTENT.equals(intent.getAction())) {
			// The key must match the extra name PCWakeWidgetProvider uses when it forwards a PC
			// deletion.
			int pcId = extras.getInt("com.evvedor.pcwake.EXTRA_PC_ID");

			String[] projection = {WidgetTable.KEY_ID};
			String[] selectionArgs = new String[]{Integer.toString(pcId)};
			String selection = WidgetTable.KEY_PC + "=?";
			Cursor cursor = getContentResolver().query(PcContentProvider.CONTENT_URI_WIDGET, projection, selection,
					selectionArgs, null);
			if (cursor.moveToFirst()) {
				do {
					int widgetRowId = cursor.getInt(cursor.getColumnIndexOrThrow(WidgetTable.KEY_ID));
					deleteRow(widgetRowId);
				} while (cursor.moveToNext());

			} else {
				Log.d("PCWAKE", "CURSOR EMPTY");
			}
			cursor.close();
		}

		// Stopping at once is enough because the deletes have finished by this point;
		// START_REDELIVER_INTENT asks the system to resend the intent if the process dies before
		// stopSelf.
		stopSelf();
		return START_REDELIVER_INTENT;
	}

	private void deleteRow(int widgetRowId) {
		Log.d("PCWAKE", "deleting widget row");
		// The row URI is the widget content URI plus "/" plus the row id, so row 7 gives
		// CONTENT_URI_WIDGET + "/7".
		Uri uri = Uri.parse(PcContentProvider.CONTENT_URI_WIDGET + "/" + widgetRowId);
		getContentResolver().delete(uri, null, null);

	}
}
