/*
 * Java side of a native bridge. A static initializer loads the native libraries, and WGRecorder is
 * loaded only when the music-in-game setting is on. The constructor stores the Activity in a
 * static field that every instance method uses, so it must run before those methods. The texture
 * loaders decode an image from the app's external files directory, or from assets, and upload it
 * into the GL texture bound on the calling thread. They report the outcome in a
 * TextureInformation. Other helpers report app details and audio parameters and post native
 * handlers to the UI thread once mIsLoadedSO is set.
 */
package com.rallaria.pandora.srp.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import com.rallaria.pandora.nsr.Logger;
import com.rallaria.pandora.srp.BuildConfig;
import com.rallaria.pandora.srp.cache.DefaultSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class NDKHelper {

	/**
	 * Static and shared by all instances, so the most recently constructed helper decides which
	 * Activity every call uses.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Activity mActivity = null;
	/**
	 * Set by loadLibrary and JNIOnLoad; runOnUIThread checks it through checkSOLoaded.
	 */
	private static volatile boolean mIsLoadedSO = false;

	public NDKHelper(Activity activity) {
		mActivity = activity;
	}

	static {
		try {
			// Library load failures are caught here and only printed, so class loading itself does
			// not fail.
			if (DefaultSettings.getInstance().getSupportMusicInGame()) {
				System.loadLibrary("WGRecorder");
			}
			System.loadLibrary("GameJoyRecorder");
		} catch (Exception | UnsatisfiedLinkError e) {
			mIsLoadedSO = false;
			e.printStackTrace();
		}
	}



	/**
	 * An empty name is skipped. A failed load throws before the flag is set, so the flag is only
	 * set after a successful load.
	 */
	public void loadLibrary(String lib) {
		if (!lib.isEmpty()) {
			System.loadLibrary(lib);
			mIsLoadedSO = true;
		}
	}

	/**
	 * A false result also writes an error to the log explaining that the native side was not
	 * initialised.
	 */
	public static Boolean checkSOLoaded() {
		if (!mIsLoadedSO) {
			android.util.Log.e("NDKHelper", "--------------------------------------------\n" + 
											".so has not been loaded. To use JUI helper, please initialize with \n" +
						  					"NDKHelper::Init( ANativeActivity* activity, const char* helper_class_name, const char* native_soname);\n" +
						  					"--------------------------------------------\n");
			return false;
		}
		return true;
	}

	/**
	 * Private and not called from Java in this class; it marks the libraries as loaded. In debug
	 * builds it prints a fresh exception's stack trace to show the call path.
	 */
	private static void JNIOnLoad() {
		mIsLoadedSO = true;

		if (BuildConfig.DEBUG) {
			Exception e = new Exception("###### 测试代码,发布版本不会输出 ######");
			e.printStackTrace();
		}
	}

	/**
	 * Uploads to whatever GL_TEXTURE_2D is bound on the calling thread's current GL context. A
	 * null context, an IOException or an undecodable image returns info with ret false.
	 */
	private static Object setWaterMarkTexture(Context ctx) {
		TextureInformation info = new TextureInformation();
		if (ctx != null) {
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(ctx.getAssets().open("screen_record/watermark.png"));
				if (bitmap != null) {
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

					info.ret = true;
					info.alphaChannel = bitmap.hasAlpha();
					info.originalWidth = bitmap.getWidth();
					info.originalHeight = bitmap.getHeight();
				}

			} catch (IOException e) {
				Logger.d(e.getMessage());
			}
		}
		return info;
	}

	/**
	 * The scale factors are the target size over the actual size. A width of 300 scaled to 512
	 * uses 512 / 300 ≈ 1.707, and the filtered copy comes out at the target size.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, float scaleTargetWidth, float scaleTargetHeight) {
		if (bitmap == null) return null;

		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		Matrix matrix = new Matrix();

		final float scaleWidth = scaleTargetWidth / w;
		final float scaleHeight = scaleTargetHeight / h;
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * ret reports success. The other fields describe the decoded bitmap, and image is filled only
	 * by loadImage. The fields are package-private and the loaders return the object typed as
	 * Object.
	 */
	public static class TextureInformation{
		boolean ret ;
		boolean alphaChannel;
		int originalWidth;
		int originalHeight;
		Object image;
	}

	/**
	 * Looks in the app's external files directory first and falls back to assets under the
	 * unchanged name. Any read or decode failure returns ret false.
	 */
	public Object loadTexture(String filename) {
		TextureInformation info = new TextureInformation();
		Bitmap bitmap;
		try{
			// the leading slash is only used for the external files path, not for assets
			String path = filename;
			if(path.startsWith("/") == false){
				path = "/" + path;
			}
			File imageFile = new File( mActivity.getExternalFilesDir( null), path);
			// An unreadable or missing external file is not an error; the asset lookup then uses
			// the name without the added slash.
			if (imageFile.canRead()) {
				InputStream is = new FileInputStream(imageFile);
				bitmap = BitmapFactory.decodeStream(is);
			} else {
				bitmap = BitmapFactory.decodeStream( mActivity.getResources().getAssets().open( filename));
			}
		}catch (Exception e) {
			android.util.Log.w("NDKHelper", "Cloud not load a file:" + filename);
			info.ret = false;
			return info;
		}

		if(bitmap != null){
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

			info.ret = true;
			info.alphaChannel = bitmap.hasAlpha();;
			info.originalWidth = bitmap.getWidth();
			info.originalHeight = bitmap.getHeight();
		}
		return info;
	}
	
	/**
	 * targetFileIndex is passed straight to texImage2D as the GL target and level as the mip
	 * level. Read and decode failures return ret false, like loadTexture.
	 */
	public Object loadCubemapTexture(String filename,
			int targetFileIndex,
			int level,
			boolean grayOnly){
		TextureInformation info = new TextureInformation();
		Bitmap bitmap;
		try{
			String path = filename;
			if(path.startsWith("/") == false){
				path = "/" + path;
			}
			File imageFile = new File( mActivity.getExternalFilesDir( null), path);
			if (imageFile.canRead()) {
				InputStream is = new FileInputStream(imageFile);
				bitmap = BitmapFactory.decodeStream(is);
			} else {
				bitmap = BitmapFactory.decodeStream( mActivity.getResources().getAssets().open( filename));
			}
        }catch (Exception e) {
			android.util.Log.w("NDKHelper", "Coundn't load a file:" + filename);
			info.ret = false;
			return info;
        }

		if(bitmap != null){
			if(grayOnly == true){
				GLUtils.texImage2D(targetFileIndex, level, bitmap, 0);
			}else{
				GLUtils.texImage2D(targetFileIndex, level, bitmap, 0);
			}

			info.ret = true;
			info.alphaChannel = bitmap.hasAlpha();;
			info.originalWidth = bitmap.getWidth();;
			info.originalHeight = bitmap.getHeight();;
		}

		return info;
	}

	/**
	 * Like loadTexture, but it also copies the pixels into a direct buffer stored in image.
	 */
	public Object loadImage(String filename){
		TextureInformation info = new TextureInformation();
		Bitmap bitmap;
		try{
			String path = filename;
			if(path.startsWith("/") == false){
				path = "/" + path;
			}
			File imageFile = new File( mActivity.getExternalFilesDir( null), path);
			if (imageFile.canRead()) {
				InputStream is = new FileInputStream(imageFile);
				bitmap = BitmapFactory.decodeStream(is);
			} else {
				bitmap = BitmapFactory.decodeStream( mActivity.getResources().getAssets().open( filename));
			}
        }catch (Exception e) {
			android.util.Log.w("NDKHelper", "Coundn't load a file:" + filename);
			info.ret = false;
			return info;
        }

		if(bitmap != null){
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

			info.ret = true;
			info.alphaChannel = bitmap.hasAlpha();
			info.originalWidth = bitmap.getWidth();;
			info.originalHeight = bitmap.getHeight();;
			// Sized at 4 bytes per pixel, which matches ARGB_8888, the default BitmapFactory
			// decode config: a 64x32 image takes 8192 bytes.
			ByteBuffer imagebuffer = ByteBuffer.allocateDirect( bitmap.getWidth() * bitmap.getHeight() * 4);
			bitmap.copyPixelsToBuffer(imagebuffer);
			info.image = imagebuffer;
		}

		return info;
	}

	// smallest power of two not below x (1 for x <= 1)
	private int nextPOT(int x)  {
		int pot = 1;
		while (pot < x) {
			pot = pot << 1;
		}
		return pot;
	}



	/**
	 * Reads from assets only. If powOf2 is set, each side is scaled up to its next power of two,
	 * so 300x200 becomes 512x256. Any failure is logged and returns whatever bitmap had been
	 * assigned, possibly null.
	 */
	public Bitmap openBitmap(String filename, boolean powOf2){
		Bitmap bitmap = null;
		try{
			bitmap = BitmapFactory.decodeStream( mActivity.getResources().getAssets().open( filename));
			if( powOf2 ){
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				int possible_w = nextPOT(width);
				int possible_h = nextPOT(height);

				if (! (width == possible_w && height == possible_h)){
					bitmap = scaleBitmap(bitmap, possible_w, possible_h);
				}
			}
		}catch (Exception e) {
			android.util.Log.w("NDKHelper", "Coundn't load a file:" + filename);
		}

		return bitmap;
	}
	/**
	 * pixels must hold at least width * height ints; rows are packed with a stride equal to the
	 * width.
	 */
	public void getBitmapPixels(Bitmap bitmap, int []pixels){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	}

	public void closeBitmap(Bitmap bitmap)	{
		bitmap.recycle();
	}
	
	/**
	 * An updated system app and an ordinary app both report nativeLibraryDir; a system app that
	 * has not been updated gets "/system/lib/".
	 */
	public String getNativeLibraryDirectory(Context context) {
		String ret = null;
		ApplicationInfo ai = mActivity.getApplicationInfo();
        android.util.Log.w("NDKHelper", "ai.nativeLibraryDir:" + ai.nativeLibraryDir);
		if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			ret = ai.nativeLibraryDir;
		} else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			ret = "/system/lib/";
		}else {
			ret = ai.nativeLibraryDir;
		}
		return ret;
	}

	public String getApplicationName() {
		final PackageManager packageManager = mActivity.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		// A package that cannot be found yields "(unknown)" instead of a label.
		return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
	}
	public String getStringResource(String strName){
		int stringID = mActivity.getResources().getIdentifier(strName, "string",  mActivity.getPackageName()); 
		// An unknown resource name gives id 0 and an empty string.
		if ( stringID == 0 ) return "";
		return (String) mActivity.getResources().getText(stringID);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public int getNativeAudioBufferSize() {
		// Below API 17 this returns 0; otherwise it parses the frames-per-buffer property of the
		// output device.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            String frames_per_buffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            return Integer.parseInt(frames_per_buffer);
        }
        else
		{
            return 0;
        }
	}

	public int getNativeAudioSampleRate() {
		// Returns the native output sample rate, in Hz, for the system stream.
		return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
	}

	public native void nativeSetSystemPath( Context ctx , String Home, String AS);

	public void runOnUIThread(final long handler) {
		// If the native libraries are not marked loaded, nothing is posted and checkSOLoaded has
		// already logged the error.
		if(NDKHelper.checkSOLoaded()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The handler value goes back to native code unchanged, now on the UI thread.
					nativeRunOnUiThreadHandler(handler);
				}
			});
		}
	}

	public native void nativeRunOnUiThreadHandler(final long handler);
}
