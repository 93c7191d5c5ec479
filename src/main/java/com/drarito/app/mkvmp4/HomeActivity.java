/*
 * Hosts the converter screen and swaps in the conversions list on request. Between onCreate and
 * onDestroy it records itself in the shared HomeActivityContext holder, so other code can reach
 * the live activity. Both menu items call methods on the converter fragment, which is found by its
 * tag.
 */
package com.drarito.app.mkvmp4;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.drarito.app.mkvmp4.cache.HomeActivityContext;
import com.drarito.app.mkvmp4.fragment.ConversionsFragment;
import com.drarito.app.mkvmp4.fragment.ConverterFragment;

public class HomeActivity extends AppCompatActivity {
	static final int RATE_US = 1, MORE_APPS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivityContext.instance().activity = this;
		// After recreation the fragment manager restores the converter itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConverterFragment(), "converter").commit();
		}
	}

	@Override
	protected void onDestroy() {
		HomeActivityContext.instance().activity = null;
		super.onDestroy();
	}

	/**
	 * Shows the conversions screen over the converter; back returns to it.
	 */
	public void openConversions() {
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ConversionsFragment()).addToBackStack(null).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, RATE_US, 0, "Rate us");
		menu.add(0, MORE_APPS, 0, "More apps");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment is looked up by the tag given at creation rather than held in a field, so a
		// restored instance is still found.
		ConverterFragment converter = (ConverterFragment) getSupportFragmentManager().findFragmentByTag("converter");
		if (item.getItemId() == RATE_US) {
			converter.rateUs();
		} else if (item.getItemId() == MORE_APPS) {
			converter.moreApps();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
