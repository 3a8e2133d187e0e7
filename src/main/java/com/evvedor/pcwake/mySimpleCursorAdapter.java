package com.evvedor.pcwake;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.evvedor.pcwake.contentprovider.PcContentProvider;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.Switch;
import org.holoeverywhere.widget.TextView;

/*
 *
 * mySimpleCursorAdapter is responsible for populating the ListView with rows
 *  and populate them with values retrieved from the content provider
 *    
 */
public class mySimpleCursorAdapter extends SimpleCursorAdapter {
	
	/**
	 * The row's views are kept here so bindView and the listeners can reach them without searching
	 * the layout.
	 */
	static class ViewHolder {

		protected TextView text_name;
		protected TextView text_mac1;
		protected TextView text_mac2;
		protected TextView text_mac3;
		protected TextView text_mac4;
		protected TextView text_mac5;
		protected TextView text_mac6;

		protected Switch toggleButton;
		protected Button wakeButton;

	}

	private int layout;
	private Context localContext;
	
	
	private final String WAKE_BUTTON_INTENT = "com.evvedor.pcwake.WAKE_BUTTON_INTENT";
	
	
	public mySimpleCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	
		this.layout = layout;
		this.localContext = context;				
	}

	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) localContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.rowlayout, null);

		final ViewHolder viewHolder = new ViewHolder();

		// Initialize the buttons in the XML for later use
		viewHolder.wakeButton =(Button) view.findViewById(R.id.wake_button);
		viewHolder.toggleButton =(Switch) view.findViewById(R.id.toggleButton);

		// Extract the row's _id from the cursor
		final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

		/*
		 *  This section is for adding a "tag" to the objects in each row
		 *  so that when they are clicked, we can take the tag's value
		 *  and use it for the ContentProvider 
		 *  
		 */
		viewHolder.toggleButton.setTag(Integer.valueOf(id));
		// Both buttons carry the same _id tag. The wake click reads the toggle's tag, so these two
		// tags must stay equal.
		viewHolder.wakeButton.setTag(Integer.valueOf(id));
		
		// The holder is stored on the view here and read back in bindView, which expects it to be
		// present.
		view.setTag(viewHolder);
		
		viewHolder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			/*
			 * OnCheckedChangeListener for the toggle button. 
			 * Updates where auto is 0 if false, 1 if true 
			 * */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int id = (Integer) viewHolder.toggleButton.getTag();				
				ContentValues values = new ContentValues();
				// auto is written as 1 or 0, matching the "auto=?" query with "1" in
				// PCWakeService.
				values.put("auto", viewHolder.toggleButton.isChecked() ? 1 : 0);
				// Update database
				Uri uri = ContentUris.withAppendedId(PcContentProvider.CONTENT_URI, id);
				localContext.getContentResolver().update(uri, values, null, null);				
			}
		});

		viewHolder.wakeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = (Integer) viewHolder.toggleButton.getTag();		
				Intent wakeButtonIntent = new Intent(localContext,PCWakeService.class);
				wakeButtonIntent.setAction(WAKE_BUTTON_INTENT);
				// PCWakeService matches this action and reads this exact extra name. Changing
				// either one here without changing it there stops the wake button.
				wakeButtonIntent.putExtra("com.evvedor.pcwake.wakeid", id);
				localContext.startService(wakeButtonIntent);
			}
		});
		
		return view;
	}

	

	/*
	 *  Binds the values of the current row to the row's views.
	 *  
	 *  This uses the ViewHolder methodology for optimization
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
			
		// Get the Data from the Cursor
		final int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		String mac1 = cursor.getString(cursor.getColumnIndexOrThrow("mac1"));
		String mac2 = cursor.getString(cursor.getColumnIndexOrThrow("mac2"));
		String mac3 = cursor.getString(cursor.getColumnIndexOrThrow("mac3"));
		String mac4 = cursor.getString(cursor.getColumnIndexOrThrow("mac4"));
		String mac5 = cursor.getString(cursor.getColumnIndexOrThrow("mac5"));
		String mac6 = cursor.getString(cursor.getColumnIndexOrThrow("mac6"));
		final boolean auto = cursor.getInt(cursor.getColumnIndexOrThrow("auto")) == 1;

		// Get the viewHolder from the bind view object
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// The text views are looked up again on every bind, because newView only fills in the two
		// buttons.
		viewHolder.text_name = (TextView) view.findViewById(R.id.row_name);
		viewHolder.text_mac1 = (TextView) view.findViewById(R.id.row_mac1);
		viewHolder.text_mac2 = (TextView) view.findViewById(R.id.row_mac2);
		viewHolder.text_mac3 = (TextView) view.findViewById(R.id.row_mac3);
		viewHolder.text_mac4 = (TextView) view.findViewById(R.id.row_mac4);
		viewHolder.text_mac5 = (TextView) view.findViewById(R.id.row_mac5);
		viewHolder.text_mac6 = (TextView) view.findViewById(R.id.row_mac6);
		
		viewHolder.wakeButton = (Button) view.findViewById(R.id.wake_button);
		viewHolder.toggleButton = (Switch) view.findViewById(R.id.toggleButton);
		// A reused row view gets the tags of the PC it now shows, before the switch is set.
		viewHolder.toggleButton.setTag(Integer.valueOf(id));
		viewHolder.wakeButton.setTag(Integer.valueOf(id));

		viewHolder.text_name.setText(name);
		// Colons go after the first five parts only, so the row reads aa:bb:cc:dd:ee:ff.
		viewHolder.text_mac1.setText(mac1 + ":");
		viewHolder.text_mac2.setText(mac2 + ":");
		viewHolder.text_mac3.setText(mac3 + ":");
		viewHolder.text_mac4.setText(mac4 + ":");
		viewHolder.text_mac5.setText(mac5 + ":");
		viewHolder.text_mac6.setText(mac6);
		
		viewHolder.toggleButton.setChecked(auto);
	}
}
