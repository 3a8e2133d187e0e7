package com.evvedor.pcwake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.holoeverywhere.widget.Switch;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
	MainActivity activity;

	private MainActivity start(final int rows) throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getListView().getChildCount() == rows;
			}
		});
		return activity;
	}

	private View row(int position) {
		return activity.getListView().getChildAt(position);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsSavedPcs() throws Exception {
		savePc("Desk", "aa", "HomeNet", true);
		savePc("Den", "bb", "HomeNet", false);
		start(2);
		assertEquals("Desk", text(row(0), R.id.row_name));
		assertEquals("aa:", text(row(0), R.id.row_mac1));
		assertEquals("06", text(row(0), R.id.row_mac6));
		assertEquals("Den", text(row(1), R.id.row_name));
		assertTrue(((Switch) row(0).findViewById(R.id.toggleButton)).isChecked());
		assertFalse(((Switch) row(1).findViewById(R.id.toggleButton)).isChecked());
	}
}
