/*
 * Checks the dynamic lists panel of the main screen: due date, importance, label and search
 * filters. Tasks are added with quickAdd and then given their due date, importance or label
 * directly. Each filter row is found by its view tag and clicked, and the adapter's shown tasks
 * are compared with the expected ones.
 */
package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DynalistsTest extends AppTestBase {

	private List<String> shown() {
		List<String> names = new ArrayList<String>();
		// getItem returns an index into App.Tasks.records, so positions in the shown list map to
		// task names this way.
		for (int i = 0; i < App.Tasks.getCount(); i++) names.add(App.Tasks.records.get((Integer) App.Tasks.getItem(i)).name);
		return names;
	}

	/**
	 * Noon keeps each due date clear of midnight, so a day offset lands on one calendar day
	 * whatever the test's start time.
	 */
	private long noonIn(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void dueLabelImportanceAndSearch() throws Exception {
		MainActivity main = openMain("ann@example.com");
		// Each pair is a filter tag and a day offset from today; for example, "due_past" uses -3,
		// three days ago.
		String[][] due = { { "due_today", "0" }, { "due_tomorrow", "1" }, { "due_week", "5" }, { "due_month", "20" }, { "due_more", "90" }, { "due_past", "-3" } };
		for (String[] d : due) quickAdd(main, d[0] + " task").dueDate = noonIn(Integer.parseInt(d[1]));
		for (int i = -1; i <= 2; i++) quickAdd(main, "importance" + i + " task").importance = i;
		for (int i = 1; i <= 6; i++) quickAdd(main, "label" + i + " task").label = i;
		for (String[] d : due) {
			View row = main.getWindow().getDecorView().findViewWithTag(d[0]);
			row.performClick();
			assertTrue(d[0], shown().contains(d[0] + " task"));
			// The second child of the filter row shows its count, which must match the number of
			// tasks the filter shows.
			assertEquals(Integer.toString(App.Tasks.getCount()), ((TextView) ((LinearLayout) row).getChildAt(1)).getText().toString());
		}
		for (int i = -1; i <= 2; i++) {
			// The tag for importance -1 is written "importance_1"; others use the plain digit.
			main.getWindow().getDecorView().findViewWithTag("importance" + (i < 0 ? "_1" : Integer.toString(i))).performClick();
			assertTrue(shown().contains("importance" + i + " task"));
			// Only membership is checked here, not the exact set, unlike the label filters.
			assertTrue(App.Tasks.getCount() >= 1);
		}
		for (int i = 1; i <= 6; i++) {
			main.getWindow().getDecorView().findViewWithTag("label" + i).performClick();
			assertEquals("[label" + i + " task]", shown().toString());
		}
		EditText search = (EditText) main.findViewById(R.id.dynalists_searchText);
		search.setText("ta");
		main.getWindow().getDecorView().findViewWithTag("search").performClick();
		// A two-letter search string is rejected with this dialog.
		assertTrue(dialogText().startsWith("Please enter search string!"));
		search.setText("label3");
		main.getWindow().getDecorView().findViewWithTag("search").performClick();
		assertEquals("[label3 task]", shown().toString());
		// After the search, no ordinary list is expected to be selected.
		assertEquals(-1, App.Lists.selected);
	}
}
