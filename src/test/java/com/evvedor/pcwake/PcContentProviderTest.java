/*
 * Tests the provider directly through the resolver. Item Uris must narrow every query, update and
 * delete to their row, even when a caller selection is added. The widget table is kept apart from
 * the pc table, and wrong Uris throw. The last test counts the change notifications seen by an
 * observer of the pc collection Uri.
 */
package com.evvedor.pcwake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.evvedor.pcwake.contentprovider.PcContentProvider;

import org.junit.Test;

public class PcContentProviderTest extends AppTest {

	/**
	 * Joins the name column in _id order, with ";" after each name, and returns "" when no row
	 * matches.
	 */
	private String names(Uri uri, String selection, String... args) {
		Cursor cursor = app.getContentResolver().query(uri, new String[] { "name" }, selection,
				args.length == 0 ? null : args, "_id");
		StringBuilder names = new StringBuilder();
		while (cursor.moveToNext()) {
			names.append(cursor.getString(0)).append(';');
		}
		cursor.close();
		return names.toString();
	}

	@Test
	public void itemUrisSelectTheirRowOnly() {
		ContentResolver resolver = app.getContentResolver();
		Uri desk = savePc("Desk", "aa", "HomeNet", true);
		Uri den = savePc("Den", "bb", "HomeNet", false);
		// Two inserts into a fresh database give ids 1 and 2.
		assertEquals(PcContentProvider.CONTENT_URI + "/2", den.toString());
		assertEquals("Den;", names(den, null));
		// Den has auto 0, so "_id=? AND (auto=?)" with ["2", "1"] matches nothing.
		assertEquals("", names(den, "auto=?", "1"));
		assertEquals("Desk;", names(desk, "auto=?", "1"));

		ContentValues rename = new ContentValues();
		rename.put("name", "Office");
		// Desk has auto 1, so the added selection leaves 0 rows to update.
		assertEquals(0, resolver.update(desk, rename, "auto=?", new String[] { "0" }));
		assertEquals(1, resolver.update(desk, rename, null, null));
		assertEquals("Office;Den;", names(PcContentProvider.CONTENT_URI, null));
		assertEquals(1, resolver.delete(den, null, null));
		assertEquals("Office;", names(PcContentProvider.CONTENT_URI, null));
	}

	@Test
	public void widgetTableIsSeparateAndUnknownUrisFail() {
		ContentValues values = new ContentValues();
		values.put("appWidgetId", 7);
		values.put("pc", 1);
		Uri row = app.getContentResolver().insert(PcContentProvider.CONTENT_URI_WIDGET, values);
		assertEquals(PcContentProvider.CONTENT_URI_WIDGET + "/1", row.toString());
		assertEquals("", names(PcContentProvider.CONTENT_URI, null));
		assertEquals("vnd.android.cursor.item/widget", app.getContentResolver().getType(row));
		try {
			app.getContentResolver().insert(row, values);
			fail("insert on an item Uri");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// ".../widget/1/x" has a non-numeric segment, so table() throws before any database
			// call.
			app.getContentResolver().delete(Uri.withAppendedPath(row, "x"), null, null);
			fail("unknown Uri");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void changesNotifyTheTableUri() {
		final int[] changes = { 0 };
		// True makes notifications on item Uris count as well.
		app.getContentResolver().registerContentObserver(PcContentProvider.CONTENT_URI, true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						changes[0]++;
					}
				});
		Uri desk = savePc("Desk", "aa", "HomeNet", true);
		ContentValues off = new ContentValues();
		off.put("auto", 0);
		app.getContentResolver().update(desk, off, null, null);
		app.getContentResolver().delete(desk, null, null);
		// Delivers the queued notifications to the observer.
		shadowOf(Looper.getMainLooper()).idle();
		// One each for the insert, the update and the delete.
		assertEquals(3, changes[0]);
	}
}
