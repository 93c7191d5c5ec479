package com.drarito.app.mkvmp4.cache;

import com.drarito.app.mkvmp4.HomeActivity;

/**
 * The HomeActivity that is alive, or null.
 */
public class HomeActivityContext {
	private static final HomeActivityContext INSTANCE = new HomeActivityContext();

	public HomeActivity activity;

	public static HomeActivityContext instance() {
		return INSTANCE;
	}
}
