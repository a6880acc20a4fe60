package com.raldedor.athome;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

public class HomeScreenTest extends AppTestBase {

	static String shown(GridView grid) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < grid.getChildCount(); i++) {
			shown.append(((TextView) grid.getChildAt(i).findViewById(R.id.imgText)).getText()).append('=')
					.append(((TextView) grid.getChildAt(i).findViewById(R.id.imgCount)).getText()).append(';');
		}
		return shown.toString();
	}

	@Test
	public void startShowsTheTabsWithTheirCounts() {
		MainActivity main = startMain();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals("Family=2;Friends=1;Doctors=;Ideas=1;", shown(gridView(main, 0)));
	}
}
