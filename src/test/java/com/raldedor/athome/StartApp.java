/*
 * Launches MainActivity and prints every home-screen page's cells with their record counts and
 * lock marks, so the app can be started and viewed from the test runner; it asserts nothing.
 */
package com.raldedor.athome;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

/** The README's start: launches MainActivity as the launcher does and prints the home screen. */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		MainActivity main = startMain();
		int pages = ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount();
		for (int p = 0; p < pages; p++) {
			System.out.println("Home screen, page " + (p + 1) + " of " + pages + ":");
			GridView grid = gridView(main, p);
			for (int i = 0; i < grid.getChildCount(); i++) {
				View cell = grid.getChildAt(i);
				// An empty count label is printed as 0.
				String count = ((TextView) cell.findViewById(R.id.imgCount)).getText().toString();
				System.out.println("  " + ((TextView) cell.findViewById(R.id.imgText)).getText() + ": "
						+ (count.isEmpty() ? "0" : count) + " records"
						+ (cell.findViewById(R.id.imgLock).getVisibility() == View.VISIBLE ? " (locked)" : ""));
			}
		}
	}
}
