/*
 * Lets the user tie a newly placed home screen widget to one saved PC. A loader fills the list
 * with PC rows. Tapping a row stores a link row in the widget table and draws the widget's name,
 * MAC and ip:port text. It also attaches a click broadcast back to PCWakeWidgetProvider and
 * returns RESULT_OK to the widget host.
 */
package com.evvedor.pcwake.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import com.evvedor.pcwake.PC;
import com.evvedor.pcwake.R;
import com.evvedor.pcwake.contentprovider.PcContentProvider;
import com.evvedor.pcwake.db.PcTable;
import com.evvedor.pcwake.db.WidgetTable;

import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ListView;

public class PCWakeWidgetConfigurationActivity extends Activity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static String filename = "PCs";
	static SharedPreferences.Editor edit;
	static SharedPreferences settings;
	static String PREFS_NAME = "PCWakeWidgetPositions";
	static String PREF_PREFIX_KEY = "position";
	/**
	 * Static, so the last tapped list position outlives this activity instance.
	 */
	static int pos;
	SimpleCursorAdapter adapter;
	/**
	 * Stays INVALID_APPWIDGET_ID when the launch intent lacks the extra.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	ArrayList<PC> list = new ArrayList<>();
	/**
	 * Must match UpdateService.uriScheme so both build the same click intent data for a given
	 * widget.
	 */
	String uriScheme = "TEST";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that leaving the screen without a choice reports a cancel, and the host
		// then drops the new widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_config_layout);

		// Get the widget ID from the launch intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// If they didn't give an ID, bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		final ListView listview = (ListView) findViewById(R.id.widget_list);
		String[] from = new String[]{PcTable.KEY_NAME};
		int[] to = new int[]{android.R.id.text1};

		// Loader 0 takes no args. Its results arrive in onLoadFinished and are swapped into the
		// adapter created below, which starts with a null cursor.
		getSupportLoaderManager().initLoader(0, null, this);

		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to, 0);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final Context context = PCWakeWidgetConfigurationActivity.this;
				// The adapter item is the cursor moved to the tapped row, so the columns read here
				// come from the projection in onCreateLoader.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				final int pcId = cursor.getInt(cursor.getColumnIndexOrThrow(PcTable.KEY_ID));
				final String name = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_NAME));
				String mac1 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC1));
				String mac2 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC2));
				String mac3 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC3));
				String mac4 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC4));
				String mac5 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC5));
				String mac6 = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_MAC6));
				String ip = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_IP));
				String port = cursor.getString(cursor.getColumnIndexOrThrow(PcTable.KEY_PORT));
				final String ipport = ip + ":" + port;
				// The empty SSID and false match what UpdateService.buildUpdate passes when it
				// redraws, so the first drawing and later refreshes use the same PC fields.
				final PC pc = new PC(name, mac1, mac2, mac3, mac4, mac5, mac6, "", ip, port, false);
				final ContentValues values = new ContentValues();
				values.put(WidgetTable.KEY_APPWIDGETID, mAppWidgetId);
				values.put(WidgetTable.KEY_PC, pcId);
				// UpdateService and the tap handler in PCWakeWidgetProvider later look up this
				// link row by appWidgetId to find the PC.
				getContentResolver().insert(PcContentProvider.CONTENT_URI_WIDGET, values);

				pos = position;
				// It is the responsibility of the configuration activity to update the app widget
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

				views.setTextViewText(R.id.widget_name, name);
				views.setTextViewText(R.id.widget_mac, pc.getFormattedMac());
				views.setTextViewText(R.id.widget_ip, ipport);

				// Clicking the widget broadcasts its id back to the provider
				Intent resultValue = new Intent(context, PCWakeWidgetProvider.class);
				Uri data = Uri.withAppendedPath(Uri.parse(uriScheme + "://widget/id"), String.valueOf(mAppWidgetId));
				// The intent has no action, which is how PCWakeWidgetProvider.onReceive knows a
				// widget was tapped.
				resultValue.setData(data);
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
						0 /* no requestCode */, resultValue, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
				// The returned intent carries EXTRA_APPWIDGET_ID, which the widget host expects
				// along with RESULT_OK.
				setResult(RESULT_OK, resultValue);
				appWidgetManager.updateAppWidget(mAppWidgetId, views);
				finish();

			}
		});
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// _id is included because SimpleCursorAdapter needs it, and the click handler reads the
		// MAC, IP and port columns.
		String[] projection = {PcTable.KEY_ID, PcTable.KEY_NAME,
				PcTable.KEY_MAC1, PcTable.KEY_MAC2, PcTable.KEY_MAC3, PcTable.KEY_MAC4, PcTable.KEY_MAC5, PcTable.KEY_MAC6,
				PcTable.KEY_SSID, PcTable.KEY_IP, PcTable.KEY_PORT};
		return new CursorLoader(this,
				PcContentProvider.CONTENT_URI, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		adapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the old cursor so the adapter stops using it once the loader releases it.
		adapter.swapCursor(null);
	}

}
