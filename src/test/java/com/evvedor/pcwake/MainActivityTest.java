/*
 * Drives MainActivity through Robolectric against the real provider. Tests save rows with savePc,
 * start the activity, and wait for the list to reach the expected count, because the list fills
 * after setup returns. Dialogs are found as the most recently shown one. Wake buttons only start
 * services, so runStartedServices must run them before the packet reaches the test socket.
 * Broadcast checks read the last intent the app sent.
 */
package com.evvedor.pcwake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evvedor.pcwake.contentprovider.PcContentProvider;
import com.evvedor.pcwake.widget.PCWakeWidgetProvider;

import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.holoeverywhere.widget.Switch;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {
	MainActivity activity;
	ActivityController<MainActivity> controller;

	private void start(int rows) throws Exception {
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitForRows(rows);
	}

	private void waitForRows(final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getListView().getCount() == rows;
			}
		});
	}

	private void waitForFirstName(final String name) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(row(0), R.id.row_name).equals(name);
			}
		});
	}

	private View row(int position) {
		// The child index equals the list position only while the list is scrolled to the top.
		return activity.getListView().getChildAt(position);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static View dialogView() {
		// The newest shown dialog is the last one in the list.
		return ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1)
				.getWindow().getDecorView();
	}

	/** Fills the shown PC dialog's name and presses DONE. */
	private static void done(String name) {
		((TextView) dialogView().findViewById(R.id.pc_name)).setText(name);
		pressPositive();
	}

	private static void pressPositive() {
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getShownDialogs().get(
				ShadowDialog.getShownDialogs().size() - 1)).getButton(
				android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Long-presses a row through the list's own handler (as for a held key), then picks a context item. */
	private void contextItem(int position, int item) throws Exception {
		// Looked up by reflection because the method is not public; passing the row, position and
		// id opens the activity's context menu as a real long press does.
		Method longPress = AbsListView.class.getDeclaredMethod("performLongPress", View.class,
				int.class, long.class);
		longPress.setAccessible(true);
		longPress.invoke(activity.getListView(), row(position), position, activity.getListView()
				.getItemIdAtPosition(position));
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getShownDialogs()
				.get(ShadowDialog.getShownDialogs().size() - 1);
		// In these tests, item 0 edits the row and item 1 removes it.
		shadowOf(menu).clickOnItem(item);
		// Lets the click's posted work run before the test continues.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast() {
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws if nothing has been sent.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void listsSavedPcs() throws Exception {
		savePc("Desk", "aa", "HomeNet", true);
		savePc("Den", "bb", "HomeNet", false);
		start(2);
		assertEquals("Desk", text(row(0), R.id.row_name));
		// The first MAC field is shown with a trailing colon.
		assertEquals("aa:", text(row(0), R.id.row_mac1));
		assertEquals("06", text(row(0), R.id.row_mac6));
		assertEquals("Den", text(row(1), R.id.row_name));
		// A saved auto of 1 shows as a checked switch, and 0 as unchecked.
		assertTrue(((Switch) row(0).findViewById(R.id.toggleButton)).isChecked());
		assertFalse(((Switch) row(1).findViewById(R.id.toggleButton)).isChecked());
	}

	@Test
	public void addButtonSavesNewPc() throws Exception {
		start(0);
		activity.getWindow().getDecorView().findViewById(R.id.add_button).performClick();
		// The dialog appears only after the main looper runs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View form = dialogView();
		assertEquals("Add PC", ((TextView) form.findViewById(R.id.alertTitle)).getText());
		int[] macs = { R.id.mac_1, R.id.mac_2, R.id.mac_3, R.id.mac_4, R.id.mac_5, R.id.mac_6 };
		for (int id : macs) {
			((TextView) form.findViewById(id)).setText("0a");
		}
		((TextView) form.findViewById(R.id.ssid)).setText("HomeNet");
		((TextView) form.findViewById(R.id.ip)).setText("127.0.0.1");
		((TextView) form.findViewById(R.id.port)).setText("9");
		((android.widget.CheckBox) form.findViewById(R.id.auto_checkbox)).setChecked(true);
		done("Office");
		waitForRows(1);
		assertEquals("Office", text(row(0), R.id.row_name));
		// All six MAC fields were set to "0a", so the last one shows it too.
		assertEquals("0a", text(row(0), R.id.row_mac6));
		assertTrue(((Switch) row(0).findViewById(R.id.toggleButton)).isChecked());
	}

	@Test
	public void tapOrLongPressEditsPcAndTellsWidgets() throws Exception {
		savePc("Desk", "aa", "HomeNet", true);
		start(1);
		activity.getListView().performItemClick(row(0), 0, activity.getListView().getItemIdAtPosition(0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Desk", text(dialogView(), R.id.pc_name));
		assertEquals("HomeNet", text(dialogView(), R.id.ssid));
		done("Office");
		waitForFirstName("Office");
		// The edit is sent as an explicit broadcast to the widget provider.
		assertEquals(MainActivity.EDIT_INTENT, lastBroadcast().getAction());
		assertEquals(PCWakeWidgetProvider.class.getName(), lastBroadcast().getComponent().getClassName());

		// A long press opens the same form, now filled with the name saved by the tap edit.
		contextItem(0, 0);
		assertEquals("Office", text(dialogView(), R.id.pc_name));
		done("Study");
		waitForFirstName("Study");
	}

	@Test
	public void editDialogComesBackAfterProcessDeath() throws Exception {
		savePc("Desk", "aa", "HomeNet", true);
		start(1);
		activity.getListView().performItemClick(row(0), 0, activity.getListView().getItemIdAtPosition(0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.os.Bundle state = new android.os.Bundle();
		// Saving state and destroying the activity mimics the process being killed while the form
		// is open.
		controller.pause().saveInstanceState(state).stop().destroy();
		activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		waitForRows(1);
		// The recreated activity must reopen the form with the row's saved values.
		assertEquals("Desk", text(dialogView(), R.id.pc_name));
		done("Office");
		waitForFirstName("Office");
	}

	@Test
	public void removeDeletesRowAndTellsWidgets() throws Exception {
		savePc("Desk", "aa", "HomeNet", true);
		Uri den = savePc("Den", "bb", "HomeNet", true);
		start(2);
		// Item 1 asks for confirmation, which the positive button gives.
		contextItem(1, 1);
		pressPositive();
		waitForRows(1);
		assertEquals("Desk", text(row(0), R.id.row_name));
		assertEquals(MainActivity.DELETE_INTENT, lastBroadcast().getAction());
		// The broadcast carries the id of the removed row, read from its Uri.
		assertEquals(Long.parseLong(den.getLastPathSegment()),
				lastBroadcast().getLongExtra("com.evvedor.pcwake.idd", -1));
	}

	@Test
	public void switchSavesAuto() throws Exception {
		Uri desk = savePc("Desk", "aa", "HomeNet", true);
		start(1);
		row(0).findViewById(R.id.toggleButton).performClick();
		// Checked right after the click, with no waiting, so the switch writes auto through the
		// provider immediately.
		assertEquals(0, auto(desk));
		row(0).findViewById(R.id.toggleButton).performClick();
		assertEquals(1, auto(desk));
	}

	private int auto(Uri pc) {
		// The item Uri limits the query to this row, so the first row is the one asked for.
		Cursor cursor = app.getContentResolver().query(pc, new String[] { "auto" }, null, null, null);
		cursor.moveToFirst();
		int auto = cursor.getInt(0);
		cursor.close();
		return auto;
	}

	private void wakeRow(int position) throws Exception {
		row(position).findViewById(R.id.wake_button).performClick();
		runStartedServices();
	}

	private void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toast());
			}
		});
	}

	@Test
	public void wakeButtonSendsMagicPacket() throws Exception {
		savePc("Desk", "aa", "HomeNet", true);
		start(1);
		wakeRow(0);
		assertEquals("aa", receiveMac());
		waitForToast("Packet sent to Desk");
	}

	@Test
	public void wakeButtonReportsBadMacOrPort() throws Exception {
		// Desk's MAC "zz" is not hex, and Den's port is then cleared; both must fail with a toast
		// and send nothing.
		savePc("Desk", "zz", "HomeNet", true);
		Uri den = savePc("Den", "bb", "HomeNet", true);
		android.content.ContentValues noPort = new android.content.ContentValues();
		noPort.put("port", "");
		app.getContentResolver().update(den, noPort, null, null);
		start(2);
		wakeRow(0);
		waitForToast("Failed to send packet to Desk");
		wakeRow(1);
		waitForToast("Failed to send packet to Den");
		assertNoPacket();
	}

	@Test
	public void reusedRowWakesThePcItShows() throws Exception {
		Uri desk = savePc("Desk", "aa", "HomeNet", true);
		savePc("Den", "bb", "HomeNet", true);
		Uri lab = savePc("Lab", "cc", "HomeNet", false);
		start(3);
		// Deleting Desk moves Den to position 0 and Lab to position 1.
		app.getContentResolver().delete(desk, null, null);
		waitForRows(2);
		// the list hands a row made for one PC back to the adapter to show another
		View reused = activity.getListAdapter().getView(0, row(1), activity.getListView());
		assertEquals("Den", text(reused, R.id.row_name));
		// Rebinding the reused row's switch must not write Lab's auto value.
		assertEquals(0, auto(lab));
		reused.findViewById(R.id.wake_button).performClick();
		runStartedServices();
		assertEquals("bb", receiveMac());
	}

	@Test
	public void wakeAllWakesPcsSetOn() throws Exception {
		// Desk and Lab are on and Den is off, so "Wake all" counts 2, even though Lab is on a
		// different SSID.
		savePc("Desk", "aa", "HomeNet", true);
		savePc("Den", "bb", "HomeNet", false);
		savePc("Lab", "cc", "OtherNet", true);
		start(3);
		activity.findViewById(R.id.wake_all_button).performClick();
		View first = shadowOf(app).getShownToasts().get(0).getView();
		assertEquals("Waking 2 PCs set to 'On'", ((TextView) first).getText().toString());
		String macs = receiveMac() + receiveMac();
		// The two packets may arrive in either order.
		assertTrue(macs.equals("aacc") || macs.equals("ccaa"));
		assertNoPacket();
	}

	@Test
	public void firstRunMovesOldFileIntoProvider() throws Exception {
		// An old list of PC objects is serialized to the "PCs" file. On first run it is moved into
		// the provider, the file is deleted, and the firstRun preference is set to false.
		ArrayList<PC> old = new ArrayList<PC>();
		old.add(new PC("Attic", "dd", "02", "03", "04", "05", "06", "HomeNet", "127.0.0.1", "9", true));
		ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("PCs", 0));
		out.writeObject(old);
		out.close();
		start(1);
		assertEquals("Attic", text(row(0), R.id.row_name));
		assertFalse(app.getFileStreamPath("PCs").exists());
		assertFalse(app.getSharedPreferences("PCWakeSettings", 0).getBoolean("firstRun", true));
		Cursor cursor = app.getContentResolver().query(PcContentProvider.CONTENT_URI,
				new String[] { "ssid" }, null, null, null);
		cursor.moveToFirst();
		assertEquals("HomeNet", cursor.getString(0));
		cursor.close();
	}
}
