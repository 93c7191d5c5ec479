package com.drarito.app.mkvmp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drarito.app.mkvmp4.cache.ConversionsList;
import com.drarito.app.mkvmp4.cache.HomeActivityContext;
import com.drarito.app.mkvmp4.model.Conversion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/** J1, the start: `mvn -B test -Dtest=HomeActivityTest#startsWithConverter` */
	@Test
	public void startsWithConverter() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertSame(home, HomeActivityContext.instance().activity);
		assertEquals("Select", ((Button) home.findViewById(R.id.select)).getText().toString());
		assertEquals("Create", ((Button) home.findViewById(R.id.create)).getText().toString());
	}

	/** J8 */
	@Test
	public void menuOpensStorePages() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.onOptionsItemSelected(new RoboMenuItem(HomeActivity.RATE_US));
		Intent rate = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(home.getString(R.string.rate_us), rate.getDataString());
		home.onOptionsItemSelected(new RoboMenuItem(HomeActivity.MORE_APPS));
		assertEquals(home.getString(R.string.more_apps), shadowOf(home).getNextStartedActivity().getDataString());
	}
}
