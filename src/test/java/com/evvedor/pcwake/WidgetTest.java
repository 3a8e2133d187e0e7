/*
 * Exercises the home-screen widget. Configuration binds a widget id to a PC row through the widget
 * table, and the widget provider draws that row. Taps, edits and deletions reach it as broadcasts.
 * Widgets are made through the AppWidgetManager shadow, and map() writes mapping rows straight
 * into the provider. deliver() sends a broadcast, drains the main looper so the receiver runs, and
 * then runs any services it started.
 */
package com.evvedor.pcwake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evvedor.pcwake.contentprovider.PcContentProvider;
import com.evvedor.pcwake.widget.PCWakeWidgetConfigurationActivity;
import com.evvedor.pcwake.widget.PCWakeWidgetProvider;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {

	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	private int addWidget() {
		// Returns the new widget id, with the layout inflated for getViewFor.
		return widgets().createWidget(PCWakeWidgetProvider.class, R.layout.widget_layout);
	}

	private String shown(int widgetId, int viewId) {
		return ((TextView) widgets().getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	private void map(int widgetId, Uri pc) {
		ContentValues values = new ContentValues();
		values.put("appWidgetId", widgetId);
		// The pc column holds the numeric row id taken from the item Uri.
		values.put("pc", Integer.parseInt(pc.getLastPathSegment()));
		app.getContentResolver().insert(PcContentProvider.CONTENT_URI_WIDGET, values);
	}

	/**
	 * Counts widget-table rows whose column equals the value.
	 */
	private int mappings(String column, int value) {
		Cursor cursor = app.getContentResolver().query(PcContentProvider.CONTENT_URI_WIDGET, null,
				column + "=?", new String[] { Integer.toString(value) }, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Sends an action to the widget provider, as the launcher or the main screen does. */
	private void tell(String action, int widgetId) throws Exception {
		Intent intent = new Intent(action).setClass(app, PCWakeWidgetProvider.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Both the single id and the id array are set, so one helper serves actions that read
		// either extra.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
		deliver(intent);
	}

	private void deliver(Intent intent) throws Exception {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
	}

	@Test
	public void configuringBindsPcToWidget() throws Exception {
		Uri desk = savePc("Desk", "aa", "HomeNet", true);
		int widgetId = addWidget();
		// Carries only the widget id, as a launcher's configure request does.
		Intent launch = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		final Activity activity = Robolectric.buildActivity(PCWakeWidgetConfigurationActivity.class,
				launch).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.widget_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The PC list fills after setup, so the test waits for its one row.
				return list.getChildCount() == 1;
			}
		});
		assertEquals("Desk", ((TextView) list.getChildAt(0)).getText().toString());
		// Picking the row writes the mapping, returns RESULT_OK with the widget id, draws the
		// widget and finishes.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(1, mappings("pc", Integer.parseInt(desk.getLastPathSegment())));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("Desk", shown(widgetId, R.id.widget_name));
		// mac1 "aa" and the "02" to "06" set by savePc are uppercased and joined with colons.
		assertEquals("AA:02:03:04:05:06", shown(widgetId, R.id.widget_mac));
		assertEquals("127.0.0.1:" + pcSocket.getLocalPort(), shown(widgetId, R.id.widget_ip));
		assertTrue(activity.isFinishing());

		// Without a widget id in its intent, the configuration screen finishes at once.
		assertTrue(Robolectric.buildActivity(PCWakeWidgetConfigurationActivity.class).setup()
				.get().isFinishing());
	}

	@Test
	public void tappingWidgetWakesItsPc() throws Exception {
		int widgetId = addWidget();
		// auto is off, yet the widget tap must still wake the PC.
		map(widgetId, savePc("Desk", "aa", "HomeNet", false));
		// The update draws the widget, giving it the click handler that the next line presses.
		tell(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetId);
		// The tap starts a service, which runStartedServices runs so the packet is sent.
		widgets().getViewFor(widgetId).findViewById(R.id.widget_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
		assertEquals("aa", receiveMac());
	}

	@Test
	public void updateShowsEditedPcOrNotice() throws Exception {
		int widgetId = addWidget();
		// The orphan widget has no mapping row.
		int orphan = addWidget();
		Uri desk = savePc("Desk", "aa", "HomeNet", false);
		map(widgetId, desk);
		ContentValues rename = new ContentValues();
		rename.put("name", "Office");
		app.getContentResolver().update(desk, rename, null, null);
		tell(MainActivity.EDIT_INTENT, widgetId);
		assertEquals("Office", shown(widgetId, R.id.widget_name));
		// The edit broadcast names only widgetId, yet the orphan widget is redrawn too, with the
		// notice.
		assertEquals("PC does not exist anymore.", shown(orphan, R.id.widget_mac));
	}

	@Test
	public void removingWidgetOrPcDropsMappings() throws Exception {
		int first = addWidget();
		int second = addWidget();
		Uri desk = savePc("Desk", "aa", "HomeNet", false);
		map(first, desk);
		map(second, desk);
		// Removing one widget drops only its own mapping.
		tell(AppWidgetManager.ACTION_APPWIDGET_DELETED, first);
		assertEquals(0, mappings("appWidgetId", first));
		assertEquals(1, mappings("appWidgetId", second));

		Intent delete = new Intent(MainActivity.DELETE_INTENT).setClass(app, PCWakeWidgetProvider.class);
		// The PC's id goes in as a long, the type the main screen sends.
		delete.putExtra("com.evvedor.pcwake.idd", Long.parseLong(desk.getLastPathSegment()));
		deliver(delete);
		assertEquals(0, mappings("pc", Integer.parseInt(desk.getLastPathSegment())));
		// Every mapping of the deleted PC is dropped, and the widget still on screen shows the
		// notice.
		assertEquals("PC does not exist anymore.", shown(second, R.id.widget_mac));
	}
}
