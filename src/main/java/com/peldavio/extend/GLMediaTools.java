/*
 * Gathers media into a GLDownloadedMedia folder under the app cache and reports the resulting
 * local paths to a listener. download walks the paths in order: an existing file is copied in, a
 * web URL is fetched by a DownloadTask, and any other path is skipped without counting as a
 * failure. Each fetch runs on its own single-thread executor, but download waits on it, so the
 * listener is called on the caller's thread before download returns. cacheFile picks each
 * destination name against the paths already gathered; download shares that list with DownloadTask
 * by reference.
 */
package com.peldavio.extend;

import android.content.Context;
import android.util.Log;
import android.util.Patterns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GLMediaTools {

	private static final String TAG = "GLMediaTools";
	/**
	 * Static and reset at the start of every download; cacheFile and DownloadTask read it, so
	 * calls running at the same time share one value.
	 */
	private static String mSavePath;
	public static void download(Context context, String[] mediaPaths, OnMediaDownloadListener listener) {
		mSavePath = context.getCacheDir().getAbsolutePath() + "/GLDownloadedMedia/";
		// 创建保存目录（如果不存在）
		File dir = new File(mSavePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The first failed item stops the loop; the paths gathered so far are dropped, and the
		// listener gets only the fixed failure message.
		boolean success = true;
		List<String> localMediaPaths = new ArrayList<>();
		for (String path : mediaPaths) {
			File file = new File(path);
			if (file.exists()) {
				// 路径是本地的，直接将文件复制到保存目录
				Log.d(TAG, "the url: " + path + " is local, just save to cache folder");
				String fileName = file.getName();
				// Files are stored by name; a name already taken in this call gets a prefix.
				File destFile = cacheFile(fileName, localMediaPaths);
				if (!copyFile(file, destFile)) {
					success = false;
					break;
				}
				localMediaPaths.add(destFile.getAbsolutePath());
			} else {
				// 路径是网络地址，开始下载
				if (Patterns.WEB_URL.matcher(path).matches()) {
					Log.d(TAG, "the url: " + path + " is remote, start download it");
					ExecutorService executor = Executors.newFixedThreadPool(1);
					DownloadTask task = new DownloadTask(path, localMediaPaths);
					// future.get() blocks until this download ends, so the task reads the shared
					// path list only while this loop waits, never while it adds to it.
					Future<String> future = executor.submit(task);
					try {
						String localMediaPath = future.get();
						if (localMediaPath == null) {
							success = false;
							break;
						}
						localMediaPaths.add(localMediaPath);
					} catch (Exception e) {
						Log.e(TAG, "Error downloading media", e);
						success = false;
						break;
					} finally {
						executor.shutdown();
					}
				}
			}

		}

		if (success) {
			// 下载成功
			Log.d(TAG, "All media downloaded successfully");
			if (listener != null) {
				listener.onAllMediaDownloaded(localMediaPaths);
			}
		} else {
			// 下载失败
			String errorMessage = "Failed to download one or more media";
			Log.e(TAG, errorMessage);
			if (listener != null) {
				listener.onMediaDownloadFailed(errorMessage);
			}
		}
	}

	// The cache file for a name: the name itself, or, when an earlier item of this call took it,
	// the name after the count of items so far, so no item overwrites another.
	private static File cacheFile(String fileName, List<String> takenPaths) {
		// Example: for a.png already taken with one path gathered, the result is 1_a.png; if that
		// is also taken, 1_1_a.png. Only this call's paths are checked, so a same-named file left
		// by an earlier call is overwritten.
		File file = new File(mSavePath, fileName);
		while (takenPaths.contains(file.getAbsolutePath())) {
			file = new File(mSavePath, takenPaths.size() + "_" + file.getName());
		}
		return file;
	}

	// 将 File 复制到 File
	private static boolean copyFile(File srcFile, File destFile) {
		if (!srcFile.exists()) {
			return false;
		}
		FileChannel src = null;
		FileChannel dest = null;
		try {
			// A file already in the cache folder is kept as it is; copying it onto itself would
			// truncate it.
			if (srcFile.getCanonicalFile().equals(destFile.getCanonicalFile())) {
				return true;
			}
			src = new FileInputStream(srcFile).getChannel();
			// FileOutputStream creates the destination or truncates an existing one before the
			// copy.
			dest = new FileOutputStream(destFile).getChannel();
			dest.transferFrom(src, 0, src.size());
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Error copying file: " + srcFile.getAbsolutePath(), e);
			return false;
		} finally {
			try {
				if (src != null) src.close();
				if (dest != null) dest.close();
			} catch (IOException e) {
				Log.e(TAG, "Error closing file channels", e);
			}
		}
	}


	// 用于下载网络媒体的内部类
	private static class DownloadTask implements Callable<String> {
		private final String mUrl;
		/**
		 * The list download appends to; here it is only read, through cacheFile.
		 */
		private final List<String> mTakenPaths;

		public DownloadTask(String url, List<String> takenPaths) {
			mUrl = url;
			mTakenPaths = takenPaths;
		}

		@Override
		public String call() {
			InputStream input = null;
			FileOutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(mUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// Any status other than 200 gives null, which download treats as a failed item.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "Server returned HTTP " + connection.getResponseCode()
							+ " for URL: " + mUrl);
					return null;
				}

				input = new BufferedInputStream(connection.getInputStream());

				// 获取文件名
				String fileName = mUrl.substring(mUrl.lastIndexOf("/") + 1);
				File file = cacheFile(fileName, mTakenPaths);

				output = new FileOutputStream(file);

				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}

				return file.getAbsolutePath();
			} catch (IOException e) {
				Log.e(TAG, "Error downloading media", e);

			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
					if (connection != null) {
						connection.disconnect();
					}
				} catch (IOException ex) {
					Log.e(TAG, "Error closing resources", ex);
				}
			}
			// Reached only after an IOException; null tells download that the item failed.
			return null;
		}

	}

	// 回调接口
	public interface OnMediaDownloadListener {
		/**
		 * Receives the cache paths in input order, with skipped paths left out.
		 */
		void onAllMediaDownloaded(List<String> localMediaPaths);
		void onMediaDownloadFailed(String errorMessage);
	}
}
