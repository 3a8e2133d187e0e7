/*
 * Covers the settings screen's dark-theme checkbox and the launch-count rating prompt. Both keep
 * their state in shared preferences that last across activities within a test. The theme test
 * follows the whole round trip: main opens settings for a result, and ticking the box saves the
 * flag and restarts settings. Up returns to main with CLEAR_TOP, and main's result handler
 * finishes and relaunches itself so the new theme applies.
 */
package com.evvedor.pcwake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SettingsAndRateTest extends AppTest {

	private MainActivity launchMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private SettingsActivity settings(Intent intent) {
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void darkThemeIsSavedAndApplied() {
		MainActivity main = launchMain();
		// The light theme is the default while the flag is unset.
		assertEquals(R.style.Holo_Theme_Light, main.getLastThemeResourceId());
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		SettingsActivity screen = settings(forResult.intent);
		CheckBox box = (CheckBox) screen.findViewById(R.id.theme_checkbox);
		assertFalse(box.isChecked());
		box.performClick();
		assertTrue(app.getSharedPreferences("PCWakeSettings", 0).getBoolean("useDarkTheme", false));
		// Settings finishes and starts a fresh copy of itself, which picks up the saved theme.
		assertTrue(screen.isFinishing());
		SettingsActivity restarted = settings(shadowOf(screen).getNextStartedActivity());
		assertEquals(R.style.Holo_Theme, restarted.getLastThemeResourceId());
		assertTrue(((CheckBox) restarted.findViewById(R.id.theme_checkbox)).isChecked());

		shadowOf(restarted).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(restarted).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// the system returns the settings screen's result with the request code it was opened with
		main.onActivityResult(forResult.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(R.style.Holo_Theme, launchMain().getLastThemeResourceId());

		((CheckBox) restarted.findViewById(R.id.theme_checkbox)).performClick();
		assertEquals(R.style.Holo_Theme_Light, launchMain().getLastThemeResourceId());
	}

	private AlertDialog rateDialogOnLaunch() {
		// Counting first makes the dialog at index "before" the one this launch showed, or null if
		// none was shown.
		int before = ShadowDialog.getShownDialogs().size();
		launchMain();
		if (ShadowDialog.getShownDialogs().size() == before) {
			return null;
		}
		Dialog shown = ShadowDialog.getShownDialogs().get(before);
		return (AlertDialog) shown;
	}

	@Test
	public void ratePromptAfterEnoughLaunchesUntilAnswered() {
		// Launches 1 to 6 stay below the threshold of 7.
		for (int i = 1; i < 7; i++) {
			assertEquals(null, rateDialogOnLaunch());
		}
		// The seventh launch prompts; cancelling leaves the flag unset.
		rateDialogOnLaunch().cancel();
		// The eighth launch prompts again because the dialog was not answered.
		AlertDialog prompt = rateDialogOnLaunch();
		assertEquals("Rate", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.evvedor.pcwake", store.getDataString());
		// After Rate, the flag stops every later prompt.
		assertEquals(null, rateDialogOnLaunch());
	}
}
