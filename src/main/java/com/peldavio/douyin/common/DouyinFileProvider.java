/*
 * Turns local media paths into strings a Douyin share request can carry, using the package's own
 * FileProvider authority. The output keeps the input order but may be shorter, because bad paths
 * are logged and dropped.
 */
package com.peldavio.douyin.common;

import android.content.Context;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.peldavio.core.GLPlatform;
import com.peldavio.tools.GLLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Shares local media with the Douyin app as content URIs (authority <package>.douyinfileprovider,
 * paths in res/xml/peldavio_douyin_file_paths.xml); an app without FileProvider support gets the
 * paths themselves.
 */
public class DouyinFileProvider extends FileProvider {

	public static String getAuthority(Context context) {
		return context.getPackageName() + ".douyinfileprovider";
	}

	/**
	 * A path that is no file, or lies outside the shared folders, is left out.
	 */
	public static ArrayList<String> getContentUris(DouYinOpenApi api, String[] paths) {
		// The context is the activity that GLPlatform.init stored, so init has to run before this.
		Context context = GLPlatform.getActivity();
		ArrayList<String> uris = new ArrayList<>();
		for (String path : paths) {
			File file = new File(path);
			if (!file.isFile()) {
				GLLog.e("media file not found: " + path);
			} else if (!api.isShareSupportFileProvider()) {
				uris.add(path);
			} else {
				try {
					uris.add(getUriForFile(context, getAuthority(context), file).toString());
				} catch (IllegalArgumentException e) {
					GLLog.e("media file can not be shared: " + path + " " + e.getMessage());
				}
			}
		}
		return uris;
	}
}
