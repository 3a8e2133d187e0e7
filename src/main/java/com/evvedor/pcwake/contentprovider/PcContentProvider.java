/*
 * Maps content Uris under one authority onto the pc and widget tables of the database opened
 * through PcDatabaseHelper. Every operation first passes through table(), which picks the table or
 * throws for an unmatched Uri. For item Uris, where() and args() turn the id in the last path
 * segment into the first bound argument. Writes notify the Uri they were given, and query cursors
 * watch theirs, which is how list loaders refresh after a change.
 */
package com.evvedor.pcwake.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.evvedor.pcwake.db.PcDatabaseHelper;
import com.evvedor.pcwake.db.PcTable;
import com.evvedor.pcwake.db.WidgetTable;

/**
 * Serves the pc and widget tables of pctable.db. Each table has a collection Uri and item Uris
 * made of the collection Uri, "/" and the row's _id.
 */
public class PcContentProvider extends ContentProvider {

	private static final String AUTHORITY = "com.evvedor.pcwake.contentprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ PcTable.TABLE_PC);
	public static final Uri CONTENT_URI_WIDGET = Uri.parse("content://" + AUTHORITY + "/"
			+ WidgetTable.TABLE_WIDGET);

	/**
	 * Match codes returned by sURIMatcher; each table has one code for its collection Uri and one
	 * for its item Uris.
	 */
	private static final int PCS = 10;
	private static final int PC_ID = 20;
	private static final int WIDGETS = 30;
	private static final int WIDGET_ID = 40;
	/**
	 * NO_MATCH makes the root and any unlisted path match -1, which table() rejects.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, PcTable.TABLE_PC, PCS);
		// "#" matches only a numeric segment, so "pc/abc" and "widget/1/x" fall to NO_MATCH.
		sURIMatcher.addURI(AUTHORITY, PcTable.TABLE_PC + "/#", PC_ID);
		sURIMatcher.addURI(AUTHORITY, WidgetTable.TABLE_WIDGET, WIDGETS);
		sURIMatcher.addURI(AUTHORITY, WidgetTable.TABLE_WIDGET + "/#", WIDGET_ID);
	}

	/**
	 * Set once in onCreate and shared by every call; each call asks the helper for a readable or
	 * writable database.
	 */
	private PcDatabaseHelper database;

	@Override
	public boolean onCreate() {
		database = new PcDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = database.getReadableDatabase().query(table(uri), projection,
				where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		// the loaders reload when a change is notified on this Uri
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String base = isItem(uri) ? ContentResolver.CURSOR_ITEM_BASE_TYPE
				: ContentResolver.CURSOR_DIR_BASE_TYPE;
		return base + "/" + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The database assigns the id, so an id in the Uri has no meaning here.
		if (isItem(uri)) {
			throw new IllegalArgumentException("Insert needs a table Uri: " + uri);
		}
		long id = database.getWritableDatabase().insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The new row id is appended to the collection Uri; the first row in an empty pc table
		// gives ".../pc/1".
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = database.getWritableDatabase().delete(table(uri),
				where(uri, selection), args(uri, selectionArgs));
		// The change is notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rows = database.getWritableDatabase().update(table(uri), values,
				where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	private static String table(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case PCS:
		case PC_ID:
			return PcTable.TABLE_PC;
		case WIDGETS:
		case WIDGET_ID:
			return WidgetTable.TABLE_WIDGET;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	private static boolean isItem(Uri uri) {
		int match = sURIMatcher.match(uri);
		return match == PC_ID || match == WIDGET_ID;
	}

	// An item Uri adds "_id=?" before the caller's selection; its id is the first argument.
	private static String where(Uri uri, String selection) {
		if (!isItem(uri)) {
			return selection;
		}
		// The same "_id" column name is used for both tables.
		String byId = PcTable.KEY_ID + "=?";
		// The parentheses keep an OR in the caller's selection from escaping the id filter. For
		// example, "auto=?" becomes "_id=? AND (auto=?)".
		return (selection == null || selection.length() == 0) ? byId
				: byId + " AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (!isItem(uri)) {
			return selectionArgs;
		}
		int count = (selectionArgs == null) ? 0 : selectionArgs.length;
		// One extra slot holds the id. For Uri pc/2 with caller args ["1"], the result is ["2",
		// "1"].
		String[] args = new String[count + 1];
		// The last segment is the digits matched by "#".
		args[0] = uri.getLastPathSegment();
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}
}
