/*
 * Shows a settings screen with one checkbox that picks the dark or light Holo theme, stored as
 * useDarkTheme in the PCWakeSettings preferences. onCreate reads the flag, applies the theme
 * before super.onCreate, then mirrors it in the checkbox. The listener, attached last, writes the
 * new value and restarts the activity so it is rebuilt with that theme. The home button returns to
 * MainActivity.
 */
package com.evvedor.pcwake;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.CheckBox;

public class SettingsActivity extends Activity {
	static SharedPreferences.Editor edit;
	static SharedPreferences settings;
	static CheckBox theme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {				
		/* Set Theme First */
		settings = getSharedPreferences("PCWakeSettings",
				Context.MODE_WORLD_READABLE);
		edit = settings.edit();			
		boolean useDark = settings.getBoolean("useDarkTheme", false);
		
		if (useDark == false){
			// The theme is set before super.onCreate and setContentView so the layout is inflated
			// with it.
			setTheme(R.style.Holo_Theme_Light);
		} else if (useDark == true){
			setTheme(R.style.Holo_Theme);
		}		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		theme = (CheckBox) findViewById(R.id.theme_checkbox);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		if (useDark == false){
			theme.setChecked(false);
		} else if (useDark == true){
			theme.setChecked(true);
		}		
		
		// The checkbox is set before the listener is attached, so setting it here neither writes
		// the preference nor restarts the activity.
		addListenerOnButton();


	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_settings, menu);

		return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
		case android.R.id.home: 
			Intent intent = new Intent(this, MainActivity.class); 
			// CLEAR_TOP reuses a MainActivity already in the task and finishes the activities
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(intent);
			return true; 
		default:
			return super.onOptionsItemSelected(item); 
		} 
	}

	public void addListenerOnButton(){		
		theme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Set boolean if Dark is checked or not
				if (isChecked){
					edit.putBoolean("useDarkTheme", true);
				} else if (!isChecked) {
					edit.putBoolean("useDarkTheme", false);	
				}						
				edit.commit();
				// Restart the activity so the new theme is applied
				finish();
				startActivity(getIntent());
			}
		});
	}
}
