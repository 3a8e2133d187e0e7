/*
 * Lists the stored PCs from the content provider, lets the user add, edit or delete them through a
 * dialog, and sends a wake packet to every PC marked 'auto' from one button. On the first launch
 * it reads a serialized PC list from a private file and inserts each entry into the provider. It
 * then records a "firstRun" flag so this import runs only once. The list is fed by a CursorLoader
 * whose cursor is swapped into a custom adapter. Edits and deletions go through the content
 * resolver, and broadcasts tell the widget provider about them.
 */
package com.evvedor.pcwake;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evvedor.pcwake.contentprovider.PcContentProvider;
import com.evvedor.pcwake.widget.PCWakeWidgetProvider;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ListActivity;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.Toast;

public class MainActivity extends ListActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	// sharepreference to store settings
	static SharedPreferences settings;
	/**
	 * Opened once in onCreate before anything is written through it; it is used to clear the
	 * firstRun flag.
	 */
	static SharedPreferences.Editor edit;
	/**
	 * Private file holding the serialized PC list that is imported on the first run; getList
	 * deletes it only after a successful read.
	 */
	static String filename = "PCs";

	// running tracking
	private static int SETTINGS_REQUEST_CODE = 1;
	public static boolean isServiceRunning = false;
	static final Object sDataLock = new Object();

	// listview, adapter, dialog buttons
	ListView listView;
	/**
	 * Replaced by a new adapter on every fillData call; the loader callbacks swap cursors into
	 * whichever adapter is current at that moment.
	 */
	SimpleCursorAdapter adapter;
	Cursor cursor;
	Button wakeAll;

	// intent action
	public static final String DELETE_INTENT = "com.evvedor.pcwake.ACTION_DELETE_ITEM";
	public static final String EDIT_INTENT = "com.evvedor.pcwake.ACTION_EDIT_ITEM";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// theme setting
		settings = getSharedPreferences("PCWakeSettings", Context.MODE_WORLD_READABLE);
		edit = settings.edit();
		// The theme is chosen before super.onCreate and setContentView so the inflated views use
		// it; without the "useDarkTheme" key the light theme is used.
		if (!settings.getBoolean("useDarkTheme", false)) {
			setTheme(R.style.Holo_Theme_Light);
		} else if (settings.getBoolean("useDarkTheme", false)) {
			setTheme(R.style.Holo_Theme);
		}
		// copy old file to new contentprovider if first time run
		boolean firsttime = settings.getBoolean("firstRun", true);
		// firstRun defaults to true, so a fresh install runs the import. The flag is cleared even
		// when the file is absent, because getList then returns an empty list and nothing is
		// inserted.
		if (firsttime) {
			List<PC> pcToTrans = getList();
			transferFileToSql(pcToTrans);
			edit.putBoolean("firstRun", false);
			// commit writes synchronously, so the flag is stored before the activity goes on.
			edit.commit();
		}

		// create main view
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AppRater.appLaunched(this);

		// listview
		listView = getListView();
		// Starts loader 0 and installs the adapter with no cursor; rows appear only once
		// onLoadFinished delivers data.
		fillData();
		// Long-presses on rows open the menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(getListView());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				// when an item is clicked, bring up the add_pc_fragment and
				// fill in the data
				Cursor cur = (Cursor) listView.getItemAtPosition(position);
				String name = cur.getString(cur.getColumnIndexOrThrow("name"));
				// The id given to onItemClick is the row's _id from the loader projection, so id 7
				// gives CONTENT_URI + "/7", the URI of that single row.
				Uri pcUri = Uri.parse(PcContentProvider.CONTENT_URI + "/" + id);
				// Passing a URI makes the dialog prefill the fields from that row and save back to
				// it.
				PCDialogFragment frag = new PCDialogFragment(pcUri);
				frag.show(getSupportFragmentManager());
			}
		});

		// wake all button
		wakeAll = (Button) findViewById(R.id.wake_all_button);
		wakeAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only rows whose auto column equals 1 are selected, and only the columns needed
				// to build a PC are read.
				String[] columns = { "name", "mac1", "mac2", "mac3", "mac4",
						"mac5", "mac6", "ssid", "ip", "port", "auto" };
				String[] selargs = { "1" };
				Cursor cur = getContentResolver().query(
						PcContentProvider.CONTENT_URI, columns, "auto=?",
						selargs, null);
				// The count is shown before any packet goes out; it reads 0 when no PC is set to
				// 'On'.
				Toast.makeText(
						MainActivity.this,
						"Waking " + Integer.toString(cur.getCount())
								+ " PCs set to 'On'", Toast.LENGTH_SHORT).show();

				// moveToFirst returns false on an empty result, so the loop is skipped and the
				// cursor is still closed below.
				if (cur.moveToFirst()) {
					do {

						// retrieve data from cursor
						String name = cur.getString(cur
								.getColumnIndexOrThrow("name"));
						String mac1 = cur.getString(cur
								.getColumnIndexOrThrow("mac1"));
						String mac2 = cur.getString(cur
								.getColumnIndexOrThrow("mac2"));
						String mac3 = cur.getString(cur
								.getColumnIndexOrThrow("mac3"));
						String mac4 = cur.getString(cur
								.getColumnIndexOrThrow("mac4"));
						String mac5 = cur.getString(cur
								.getColumnIndexOrThrow("mac5"));
						String mac6 = cur.getString(cur
								.getColumnIndexOrThrow("mac6"));
						String cssid = cur.getString(cur
								.getColumnIndexOrThrow("ssid"));
						String ip = cur.getString(cur.getColumnIndexOrThrow("ip"));
						String port = cur.getString(cur
								.getColumnIndexOrThrow("port"));
						// auto is stored as an integer, and only 1 maps to true.
						boolean auto = (cur.getInt(cur
								.getColumnIndexOrThrow("auto")) == 1);
						PC pc = new PC(name, mac1, mac2, mac3, mac4, mac5,
								mac6, cssid, ip, port, auto);
						// Each PC gets its own WakeOnLan task, so the packets are sent off the UI
						// thread, and one toast is queued per PC.
						new WakeOnLan().execute(pc);
						Toast.makeText(MainActivity.this,
								"Packet sent to " + name, Toast.LENGTH_SHORT)
								.show();

					} while (cur.moveToNext());
				}
				cur.close();
			}

		});

		// start service
		startService(new Intent(this, PCWakeService.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		// context menu for when an item is pressed-hold
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("PC Item Options");
		getSupportMenuInflater().inflate(R.menu.pc_item_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// handle context menu item select
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.id is the _id of the long-pressed row; both actions build that row's item URI from
		// it.
		switch (item.getItemId()) {
		case R.id.edit_item:
			// when an item is clicked, bring up the add_pc_fragment and
			// fill in the data
			Uri pcUri = Uri.parse(PcContentProvider.CONTENT_URI + "/"
					+ info.id);
			PCDialogFragment frag = new PCDialogFragment(pcUri);
			frag.show(getSupportFragmentManager());
			return true;
		// The row is deleted only after the user confirms; Cancel closes the dialog and does
		// nothing else.
		case R.id.remove_item:
			// delete item
			AlertDialog del = new AlertDialog.Builder(this)
					.setTitle("Confirm Delete")
					.setMessage("Do you want to delete this item?")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// send an intent
									Intent intent = new Intent(
											MainActivity.this,
											PCWakeWidgetProvider.class);
									// The widget provider is told which row id is being deleted.
									// It gets the id under the extra key
									// "com.evvedor.pcwake.idd", so both sides must use the same
									// key.
									intent.setAction(DELETE_INTENT);
									intent.putExtra("com.evvedor.pcwake.idd",
											info.id);
									sendBroadcast(intent);
									// delete item
									Uri delUri = Uri
											.parse(PcContentProvider.CONTENT_URI
													+ "/" + info.id);
									// The delete uses the single-row URI with no selection, so
									// only that id is removed.
									getContentResolver().delete(delUri, null,
											null);
									// refresh the listview
									fillData();
								}
							}).setNeutralButton("Cancel", null).create();
			del.show();
			return true;
		default:
			// Returning false lets other handlers process menu items not listed here.
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
		{
			Intent intent = new Intent(this, SettingsActivity.class);
			// The request code lets onActivityResult tell a return from settings apart.
			startActivityForResult(intent, SETTINGS_REQUEST_CODE);
			return true;
		}
		case R.id.add_button:
		{
			PCDialogFragment frag = new PCDialogFragment();
			frag.show(getSupportFragmentManager());
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from settings, whatever its result code, restarts the activity. onCreate then
		// reads the theme preference again and applies it.
		if (requestCode == SETTINGS_REQUEST_CODE) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public void fillData() {
		// this function is called when the listview needs to be updated
		// set up column
		String[] from = new String[] { "name", "mac1", "mac2", "mac3", "mac4",
				"mac5", "mac6", "auto" };
		// Loader id 0 is started here; on later calls the existing loader is reused rather than
		// created again.
		getSupportLoaderManager().initLoader(0, null, this);
		// The adapter starts with a null cursor, and "from" and the view ids pair up by position,
		// so "name" goes to row_name and "auto" to toggleButton.
		adapter = new mySimpleCursorAdapter(this,
				R.layout.rowlayout, null, from,
				new int[] { R.id.row_name, R.id.row_mac1, R.id.row_mac2,
						R.id.row_mac3, R.id.row_mac4, R.id.row_mac5,
						R.id.row_mac6, R.id.toggleButton }, 0);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				// Only the toggle switch is bound by hand; returning false for other views leaves
				// them to SimpleCursorAdapter's default text binding.
				if (view.getId() == R.id.toggleButton) {
					int index = cursor.getColumnIndexOrThrow("auto");
					int checkBoxValue = cursor.getInt(index);
					// Values other than 0 or 1 leave the switch as it is, but the method still
					// returns true, so the default binding is skipped.
					switch (checkBoxValue) {
					case 0:
						((Switch) view).setChecked(false);
						break;
					case 1:
						((Switch) view).setChecked(true);
						break;
					}
					return true;
				}
				return false;
			}
		});
		setListAdapter(adapter);
	}

	/**
	 * Any exception, such as a missing file, unreadable data or a class mismatch, yields an empty
	 * list. The file is deleted only after a successful read and close.
	 */
	@SuppressWarnings("unchecked")
	private List<PC> getList() {
		List<PC> pcList;
		try {
			// open file
			FileInputStream fis = openFileInput(filename);
			ObjectInputStream is = new ObjectInputStream(fis);
			pcList = (ArrayList<PC>) is.readObject();
			// close and delete the file
			is.close();
			this.deleteFile(filename);
		} catch (Exception e) {
			pcList = new ArrayList<PC>();
		}
		return pcList;
	}

	private void transferFileToSql(List<PC> pclist) {
		// Inserts one row per PC, using the same column names the rest of the activity queries.
		for (PC cpc : pclist) {
			ContentValues values = new ContentValues();
			values.put("name", cpc.getName());
			values.put("mac1", cpc.getMac(1));
			values.put("mac2", cpc.getMac(2));
			values.put("mac3", cpc.getMac(3));
			values.put("mac4", cpc.getMac(4));
			values.put("mac5", cpc.getMac(5));
			values.put("mac6", cpc.getMac(6));
			// getSsid wraps the value in double quotes, so stripping all quotes stores the bare
			// name; for home, "\"home\"" becomes home.
			values.put("ssid", cpc.getSsid().replace("\"", ""));
			values.put("ip", cpc.getIp());
			values.put("port", cpc.getPort());
			// The boolean is stored as 1 or 0, matching the "auto=?" query with "1".
			values.put("auto", cpc.getIsAutoInt());
			getContentResolver().insert(PcContentProvider.CONTENT_URI, values);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// _id is needed by the cursor adapter, and it supplies the id passed to click and
		// context-menu handlers.
		String[] projection = { "_id", "name",
				"mac1", "mac2",
				"mac3", "mac4",
				"mac5", "mac6",
				"ssid", "ip", "port",
				"auto" };
		// No selection, arguments or sort order, so every row comes back in the provider's default
		// order.
		return new CursorLoader(this,
				PcContentProvider.CONTENT_URI, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns and closes it.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to a cursor the loader is about to release.
		adapter.swapCursor(null);
	}

	/**
	 * A single dialog serves both adding and editing: a null pcUri means a new PC, otherwise the
	 * URI names the row to edit.
	 */
	public static class PCDialogFragment extends DialogFragment {
		private EditText mname;
		private EditText mmac1;
		private EditText mmac2;
		private EditText mmac3;
		private EditText mmac4;
		private EditText mmac5;
		private EditText mmac6;
		private EditText mssid;
		private EditText mip;
		private EditText mport;
		private CheckBox mauto;

		/**
		 * Null for a new PC until the first save, which stores the inserted row's URI. It is also
		 * written to the saved-state bundle so it survives recreation.
		 */
		private Uri pcUri;
		/**
		 * True only when a URI exists as the dialog is built; it decides whether DONE sends
		 * EDIT_INTENT.
		 */
		boolean isEdit;
		String title;
		boolean isAuto;
		int position;

		// blank constructor
		public PCDialogFragment() {
			// do nothing
		}

		// constructor
		@SuppressLint("ValidFragment")
		public PCDialogFragment(Uri uri) {
			pcUri = uri;
			isEdit = false;
		}

		/**
		 * Retaining the instance keeps the fields, including pcUri, across a screen rotation.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// retain fragment if rotate screen
			setRetainInstance(true);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Get the layout inflater
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getLayoutInflater();
			View v = inflater.inflate(R.layout.add_pc_fragment, null);
			mname = (EditText) v.findViewById(R.id.pc_name);
			mmac1 = (EditText) v.findViewById(R.id.mac_1);
			mmac2 = (EditText) v.findViewById(R.id.mac_2);
			mmac3 = (EditText) v.findViewById(R.id.mac_3);
			mmac4 = (EditText) v.findViewById(R.id.mac_4);
			mmac5 = (EditText) v.findViewById(R.id.mac_5);
			mmac6 = (EditText) v.findViewById(R.id.mac_6);
			mssid = (EditText) v.findViewById(R.id.ssid);
			mip = (EditText) v.findViewById(R.id.ip);
			mport = (EditText) v.findViewById(R.id.port);
			mauto = (CheckBox) v.findViewById(R.id.auto_checkbox);

			// lots of statements here to detect edit or add new
			if (pcUri == null) {
				pcUri = (savedInstanceState == null) ? null
						: (Uri) savedInstanceState.getParcelable("vnd.android.cursor.item/pcs");
				title = "Add PC";
			}
			// Runs for a URI from either the constructor or the saved state and fills the fields
			// from that row.
			if (pcUri != null) {
				fillData(pcUri);
				title = "Edit PC";
				isEdit = true;
			}

			builder.setTitle(title);
			builder.setPositiveButton("DONE",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Inserts or updates first; for an edit, the widget provider is then
							// told through a broadcast that carries no row id.
							saveData();
							// send intent to update widget if saved
							if (isEdit) {
								Intent intent = new Intent(getActivity(),
										PCWakeWidgetProvider.class);
								intent.setAction(EDIT_INTENT);
								getActivity().sendBroadcast(intent);
							}

						}

					}).setNegativeButton("CANCEL",
					new DialogInterface.OnClickListener() {

						// Nothing to do here; the AlertDialog closes itself when the button is
						// pressed.
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.setView(v);
			return builder.create();
		}

		@Override
		public void onDestroyView() {
			// For a retained fragment, clearing the dismiss listener stops the teardown of the
			// dialog during a configuration change from being reported as a dismissal, which would
			// remove the fragment.
			if (getDialog() != null && getRetainInstance())
				getDialog().setOnDismissListener(null);
			super.onDestroyView();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Stores null when adding a PC that has not been saved yet, so the restored dialog
			// stays in add mode.
			outState.putParcelable("vnd.android.cursor.item/pcs", pcUri);
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		private void saveData() {
			// get data from dialog
			String name;
			String mac1;
			String mac2;
			String mac3;
			String mac4;
			String mac5;
			String mac6;
			String ssid;
			String ip;
			String port;
			int auto;
			name = mname.getText().toString();
			mac1 = mmac1.getText().toString();
			mac2 = mmac2.getText().toString();
			mac3 = mmac3.getText().toString();
			mac4 = mmac4.getText().toString();
			mac5 = mmac5.getText().toString();
			mac6 = mmac6.getText().toString();
			ssid = mssid.getText().toString();
			ip = mip.getText().toString();
			port = mport.getText().toString();
			// Stored as 1 or 0, the same encoding the list binder and the wake query expect.
			auto = (mauto.isChecked()) ? 1 : 0;

			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("mac1", mac1);
			values.put("mac2", mac2);
			values.put("mac3", mac3);
			values.put("mac4", mac4);
			values.put("mac5", mac5);
			values.put("mac6", mac6);
			values.put("ssid", ssid);
			values.put("ip", ip);
			values.put("port", port);
			values.put("auto", auto);
			// Adding a PC inserts a row and keeps the returned URI, so a later save from this same
			// instance updates that row instead of inserting again.
			if (pcUri == null) {
				// new insert
				pcUri = getActivity().getContentResolver().insert(
						PcContentProvider.CONTENT_URI, values);
			} else {
				// Overwrites all fields of the row addressed by the item URI; no selection is
				// needed.
				getActivity().getContentResolver().update(pcUri, values, null, null);
			}

		}

		/**
		 * Prefills the dialog views from one row; it must run after onCreateDialog has looked up
		 * the views.
		 */
		private void fillData(Uri uri) {
			String[] projection = { "name", "mac1",
					"mac2", "mac3",
					"mac4", "mac5",
					"mac6", "ssid",
					"ip", "port",
					"auto" };
			Cursor cursor = getActivity().getContentResolver().query(uri, projection, null,
					null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				mname.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("name")));
				mmac1.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("mac1")));
				mmac2.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("mac2")));
				mmac3.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("mac3")));
				mmac4.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("mac4")));
				mmac5.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("mac5")));
				mmac6.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("mac6")));
				mssid.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("ssid")));
				mip.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("ip")));
				mport.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("port")));
				// auto is read as text and parsed; a stored 1 checks the box, and any other number
				// leaves it unchecked.
				mauto.setChecked(Integer.parseInt(cursor.getString(cursor
						.getColumnIndexOrThrow("auto"))) == 1);
				cursor.close();
			}
		}
	}
}
