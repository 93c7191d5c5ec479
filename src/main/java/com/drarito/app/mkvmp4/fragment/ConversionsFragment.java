/*
 * Binds a plain list adapter straight to the shared conversions list. While the screen is resumed
 * it redraws every half second, so each row's text from Conversion.toString follows the service's
 * progress.
 */
package com.drarito.app.mkvmp4.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.drarito.app.mkvmp4.cache.ConversionsList;
import com.drarito.app.mkvmp4.model.Conversion;

/**
 * Lists the conversions with their state, refreshed while it shows.
 */
public class ConversionsFragment extends ListFragment {
	final Handler handler = new Handler();
	final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			// Re-posts itself, so it keeps running until onPause removes it.
			handler.postDelayed(this, 500);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Rows show each conversion's toString, since simple_list_item_1 has a single text view.
		setListAdapter(new ArrayAdapter<Conversion>(getActivity(), android.R.layout.simple_list_item_1, ConversionsList.instance().conversion));
	}

	@Override
	public void onResume() {
		super.onResume();
		handler.post(refresh);
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(refresh);
		super.onPause();
	}
}
