package com.peldavio.core;

import android.app.Activity;

/**
 * Entry of the share platform. It keeps the game activity that the share backends work with.
 */
public class GLPlatform {

	private static Activity sActivity;

	public static void init(Activity activity) {
		sActivity = activity;
	}

	public static Activity getActivity() {
		return sActivity;
	}
}
