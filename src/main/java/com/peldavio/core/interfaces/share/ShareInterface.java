/*
 * Declares the single share call that GLPlatform forwards, carrying all of the game's share
 * fields.
 */
package com.peldavio.core.interfaces.share;

/**
 * A share backend; the result is reported through GLTools.OnSharePluginResult.
 */
public interface ShareInterface {
	void share(int shareTarget, String title, String text, String url, String thumbImagePath, String imagePath, String videoPath, String extJson);
}
