/*
 * Writes debug and error messages to the Android log under one tag.
 */
package com.peldavio.tools;

import android.util.Log;

public class GLLog {

	private static final String TAG = "PeldaVio";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
