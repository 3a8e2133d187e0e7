/*
 * Runs the home screen widget. Redrawing is handed to the nested UpdateService, a tap on a widget
 * starts PCWakeWidgetService with that PC's stored address data, and removing a widget or a PC
 * starts DeleteRowService to clear link rows. Each widget is resolved in two steps: its
 * appWidgetId gives a PC id from the widget table, then that id gives the PC row. Broadcasts from
 * MainActivity about a deleted or edited PC make every placed widget of this provider redraw.
 */
package com.evvedor.pcwake.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.evvedor.pcwake.MainActivity;
import com.evvedor.pcwake.PC;
import com.evvedor.pcwake.R;
import com.evvedor.pcwake.contentprovider.PcContentProvider;
import com.evvedor.pcwake.db.PcTable;
import com.evvedor.pcwake.db.WidgetTable;

public class PCWakeWidgetProvider extends AppWidgetProvider {

	public static int[] widgets;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	                     int[] appWidgetIds) {

		// Drawing needs content provider queries, so it is moved into a service; the ids travel
		// along as an int array extra.
		Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget actions, so a system update still reaches
		// onUpdate before the checks below.
		super.onReceive(context, intent);

		// The click intents built by the configuration activity and by UpdateService carry no
		// action, so a null action means a widget was tapped.
		if (intent.getAction() == null) {

			String[] widgetProjection;
			String[] widgetSelectionArgs;
			Bundle extras = intent.getExtras();
			if (extras != null) {

				// Falls back to INVALID_APPWIDGET_ID when the extra is missing.
				final int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				Intent startWakeIntent = new Intent(context.getApplicationContext(), PCWakeWidgetService.class);
				widgetProjection = new String[]{WidgetTable.KEY_PC};
				widgetSelectionArgs = new String[]{Integer.toString(widgetId)};
				Cursor widgetCursor = context.getContentResolver().query(PcContentProvider.CONTENT_URI_WIDGET, widgetProjection,
						WidgetTable.KEY_APPWIDGETID + "=?", widgetSelectionArgs, null);
				// Only the first link row is used; if a widget id had several rows, the others are
				// ignored.
				if (widgetCursor.moveToFirst()) {
					int pcId = widgetCursor.getInt(widgetCursor.getColumnIndexOrThrow(WidgetTable.KEY_PC));
					widgetCursor.close();

					String[] projection = new String[]{PcTable.KEY_NAME,
							PcTable.KEY_MAC1, PcTable.KEY_MAC2, PcTable.KEY_MAC3,
							PcTable.KEY_MAC4, PcTable.KEY_MAC5, PcTable.KEY_MAC6,
							PcTable.KEY_SSID, PcTable.KEY_IP, PcTable.KEY_PORT, PcTable.KEY_AUTO};
					String[] selectionArgs = new String[]{Integer.toString(pcId)};

					Cursor cursor = context.getContentResolver().query(PcContentProvider.CONTENT_URI, projection,
							PcTable.KEY_ID + "=?", selectionArgs, null);
					// If the PC row is gone, no service is started and the tap does nothing.
					if (cursor.moveToFirst()) {
						String name = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_NAME));
						String mac1 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC1));
						String mac2 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC2));
						String mac3 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC3));
						String mac4 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC4));
						String mac5 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC5));
						String mac6 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC6));
						String ip = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_IP));
						String port = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_PORT));
						cursor.close();

						// PCWakeWidgetService reads back these same extra names, so both sides
						// must stay in step.
						startWakeIntent.putExtra("name", name);
						startWakeIntent.putExtra("mac1", mac1);
						startWakeIntent.putExtra("mac2", mac2);
						startWakeIntent.putExtra("mac3", mac3);
						startWakeIntent.putExtra("mac4", mac4);
						startWakeIntent.putExtra("mac5", mac5);
						startWakeIntent.putExtra("mac6", mac6);
						startWakeIntent.putExtra("ip", ip);
						startWakeIntent.putExtra("port", port);
						context.startService(startWakeIntent);

					}
					cursor.close();
				} else {
					Log.d("PCWAKE", "CAN'T FIND ID");
					widgetCursor.close();
				}


			}
		} else {
			// super.onReceive has already passed the deletion to the framework; this branch adds
			// removal of the widget's link rows.
			if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				Intent intentService = new Intent(context, DeleteRowService.class);
				intentService.setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED);
				intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				context.startService(intentService);

			} else if (MainActivity.DELETE_INTENT.equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				// MainActivity sends the PC id as a long under this key; it is narrowed to int to
				// match the int extra that DeleteRowService reads.
				int pcId = (int) extras.getLong("com.evvedor.pcwake.idd");

				Intent intentService = new Intent(context, DeleteRowService.class);
				intentService.setAction(MainActivity.DELETE_INTENT);
				intentService.putExtra("com.evvedor.pcwake.EXTRA_PC_ID", pcId);
				context.startService(intentService);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
						PCWakeWidgetProvider.class.getName());
				// Every widget of this provider is refreshed so that any widget tied to the
				// removed PC can show that the PC is gone.
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				onUpdate(context, appWidgetManager, appWidgetIds);

			} else if (MainActivity.EDIT_INTENT.equals(intent.getAction())) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
						PCWakeWidgetProvider.class.getName());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
				// Redraws all widgets so edited names or addresses appear.
				onUpdate(context, appWidgetManager, appWidgetIds);

			}
		}
	}


	/**
	 * Static and nested so the system can create it as its own service component.
	 */
	public static class UpdateService extends Service {
		/**
		 * Must match the configuration activity's scheme so the click intent built here equals the
		 * first one, and FLAG_UPDATE_CURRENT replaces that intent instead of adding a separate
		 * one.
		 */
		String uriScheme = "TEST";
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			// Expects the id array that onUpdate puts in; an empty array draws nothing.
			int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int appWidgetId : appWidgetIds) {

				RemoteViews updateViews = buildUpdate(this, appWidgetId);

				manager.updateAppWidget(appWidgetId, updateViews);
			}
			// All widgets are drawn synchronously above, so stopping here loses no work.
			stopSelf();
			return START_REDELIVER_INTENT;
		}


		public RemoteViews buildUpdate(Context context, int appWidgetId) {
			String[] widgetProjection;
			String[] widgetSelectionArgs;
			widgetProjection = new String[]{WidgetTable.KEY_PC};
			widgetSelectionArgs = new String[]{Integer.toString(appWidgetId)};
			Cursor widgetCursor = context.getContentResolver().query(PcContentProvider.CONTENT_URI_WIDGET, widgetProjection,
					WidgetTable.KEY_APPWIDGETID + "=?", widgetSelectionArgs, null);
			// The views start from the bare layout, so any field not set below keeps the layout's
			// own text.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			if (widgetCursor.moveToFirst()) {
				int pcId = widgetCursor.getInt(widgetCursor.getColumnIndexOrThrow(WidgetTable.KEY_PC));
				widgetCursor.close();

				String[] projection = new String[]{PcTable.KEY_NAME,
						PcTable.KEY_MAC1, PcTable.KEY_MAC2, PcTable.KEY_MAC3,
						PcTable.KEY_MAC4, PcTable.KEY_MAC5, PcTable.KEY_MAC6,
						PcTable.KEY_SSID, PcTable.KEY_IP, PcTable.KEY_PORT, PcTable.KEY_AUTO};
				String[] selectionArgs = new String[]{Integer.toString(pcId)};

				Cursor cursor = context.getContentResolver().query(PcContentProvider.CONTENT_URI, projection,
						PcTable.KEY_ID + "=?", selectionArgs, null);
				// When the link row exists but the PC row does not, the widget gets the bare
				// layout with no texts and no click handler.
				if (cursor.moveToFirst()) {
					String name = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_NAME));
					String mac1 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC1));
					String mac2 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC2));
					String mac3 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC3));
					String mac4 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC4));
					String mac5 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC5));
					String mac6 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC6));
					String ip = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_IP));
					String port = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_PORT));
					final String ipport = ip + ":" + port;
					final PC pc = new PC(name, mac1, mac2, mac3, mac4, mac5, mac6, "", ip, port, false);

					views.setTextViewText(R.id.widget_name, name);
					views.setTextViewText(R.id.widget_mac, pc.getFormattedMac());
					views.setTextViewText(R.id.widget_ip, ipport);

					// Clicking the widget broadcasts its id back to the provider
					Intent clickIntent = new Intent(context, PCWakeWidgetProvider.class);
					Uri data = Uri.withAppendedPath(Uri.parse(uriScheme + "://widget/id"), String.valueOf(appWidgetId));
					clickIntent.setData(data);
					clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

					PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
							0 /* no requestCode */, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
				}
				cursor.close();

			} else {
				widgetCursor.close();
				// There is no link row for this widget, as after DeleteRowService removed it, so
				// only this message is shown and no click handler is attached.
				views.setTextViewText(R.id.widget_mac, "PC does not exist anymore.");
			}

			return views;
		}
	}

}
