/*
 * Robolectric tests of HomeActivity cover its start screen with Select and Create buttons, its
 * menu items that open store pages through view intents, and its conversions screen. The
 * conversions test seeds the shared ConversionsList singleton, runs the main looper so the list
 * renders and updates, and reads the first row through a helper that forces a layout pass.
 */
package com.drarito.app.mkvmp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/** The start: `mvn -B test -Dtest=HomeActivityTest#startsWithConverter` */
	@Test
	public void startsWithConverter() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertSame(home, HomeActivityContext.instance().activity);
		assertEquals("Select", ((Button) home.findViewById(R.id.select)).getText().toString());
		assertEquals("Create", ((Button) home.findViewById(R.id.create)).getText().toString());
	}

	@Test
	public void menuOpensStorePages() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		// RoboMenuItem carries only the item id, which is enough for onOptionsItemSelected to pick
		// the page to open.
		home.onOptionsItemSelected(new RoboMenuItem(HomeActivity.RATE_US));
		Intent rate = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(home.getString(R.string.rate_us), rate.getDataString());
		home.onOptionsItemSelected(new RoboMenuItem(HomeActivity.MORE_APPS));
		assertEquals(home.getString(R.string.more_apps), shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void conversionsScreenShowsCurrentStates() {
		Conversion c = new Conversion();
		c.SELECTED_FILE_NAME = "a.mkv";
		c.CONVERTED_FILE_NAME = "a.mp4";
		// The list is a shared singleton, so it is cleared first to make c the only row, at child
		// index 0.
		ConversionsList.instance().conversion.clear();
		ConversionsList.instance().conversion.add(c);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.openConversions();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = home.findViewById(android.R.id.list);
		// A new Conversion with no STATE set is expected to show as queued.
		assertEquals("a.mkv -> a.mp4: queued", row(list));
		c.STATE = Conversion.CONVERTING;
		c.PERCENT = 40;
		// Advancing the clock one second lets the screen pick up the changed state and percent
		// without a new list entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("a.mkv -> a.mp4: 40%", row(list));
		home.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Select", ((Button) home.findViewById(R.id.select)).getText().toString());
	}

	String row(ListView list) {
		// A ListView creates child views only during layout, so without measuring and laying out a
		// 480 by 800 area getChildAt(0) would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return ((TextView) list.getChildAt(0)).getText().toString();
	}
}
