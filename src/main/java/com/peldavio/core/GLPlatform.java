/*
 * Holds the activity and the backend in static fields. init should run first: share only creates a
 * backend, and the activity stays null until init stores it.
 */
package com.peldavio.core;

import android.app.Activity;

import com.peldavio.core.interfaces.share.ShareInterface;
import com.peldavio.douyin.share.DouyinShare;

/**
 * Entry of the share platform. It keeps the game activity that the share backends work with and
 * hands the game's share calls on to the share backend (Douyin).
 */
public class GLPlatform {

	private static Activity sActivity;
	private static ShareInterface sShare;

	public static void init(Activity activity) {
		sActivity = activity;
		// Each init replaces the backend with a new one.
		sShare = new DouyinShare();
	}

	public static Activity getActivity() {
		return sActivity;
	}

	/**
	 * Called by the game; before init the backend has no activity and reports 9999.
	 */
	public static void share(int shareTarget, String title, String text, String url, String thumbImagePath, String imagePath, String videoPath, String extJson) {
		if (sShare == null) {
			// A share before init still gets a backend here instead of failing on null.
			sShare = new DouyinShare();
		}
		sShare.share(shareTarget, title, text, url, thumbImagePath, imagePath, videoPath, extJson);
	}
}
