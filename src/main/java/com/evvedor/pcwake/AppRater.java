/*
 * Counts launches in a private preferences file and, from the seventh launch on, shows a rating
 * dialog on every launch until one of its buttons is pressed. Both buttons set a flag that makes
 * every later call return before counting. Rate also opens the store page.
 */
package com.evvedor.pcwake;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.holoeverywhere.app.AlertDialog;

/**
 * Asks once for a rating after enough launches. Rate or No thanks ends the asking; a dialog closed
 * without an answer asks again on a later launch.
 */
public class AppRater {
	private static final String PREFS_NAME = "apprater";
	private static final String KEY_LAUNCHES = "launch_count";
	private static final String KEY_DONT_SHOW = "dontshowagain";
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final String MARKET_URI = "market://details?id=com.evvedor.pcwake";

	private AppRater() {
	}

	public static void appLaunched(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
			return;
		}
		// The count is saved before the threshold check. A dialog closed without an answer leaves
		// it at 7 or more, so the next launch prompts again, for example 8 >= 7.
		long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
		prefs.edit().putLong(KEY_LAUNCHES, launches).commit();
		if (launches >= LAUNCHES_UNTIL_PROMPT) {
			showRateDialog(context, prefs);
		}
	}

	/**
	 * Only appLaunched calls this, and only once the flag is unset.
	 */
	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle("Rate PC Wake")
				.setMessage("If you enjoy PC Wake, please take a moment to rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is committed before the store opens, so the prompt ends even if
						// leaving for the store interrupts the app.
						prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(MARKET_URI)));
					}
				}).setNegativeButton("No thanks", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
					}
				}).show();
	}
}
