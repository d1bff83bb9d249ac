/*
 * Reports new screenshots to the game by one of two mechanisms, chosen by API level. Below Android
 * M, Init picks a screenshot folder by manufacturer and watches it with a FileObserver that
 * forwards each new file's full path to the registered Listener. From M on, it registers itself on
 * the external images collection; onChange takes the newest row, keeps it only if it was added
 * within 1.5 seconds and its path holds a screenshot keyword, and then sends an empty
 * ScreenShotCallBack message through UnityPlayer. Both paths share mLastObservePath so that one
 * file is reported once. Init must run before onDestroy, because unregistering uses the observer
 * or resolver that Init created.
 */
package com.tencent.lolm.ScreenShotUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.lolm.lgame;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class ScreenshotContentObserver extends ContentObserver {

    public static final String TAG = "ScreenshotContentObserver";
    public static final String SCREEN_SHOT_SHARE_TAG = "ScreenShotShare";
    private static final String DISPLAY_NAME_CN = "截屏";
    private static final String DISPLAY_NAME_EN = "screenshot";
    /**
     * Maximum age, in milliseconds, of a newest image for it to count as a fresh screenshot.
     */
    private static final long TIME_MATCH_MILLISECOND = 1500;
    private static final String EXTERNAL_CONTENT_URI_MATCHER =
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    private static final String[] PROJECTION = {MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED};
    private static final String SORT_ORDER = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";

    private ContentResolver mContentResolver;
    private FileObserver fileObserver;
    private Listener mListener;
    /**
     * Last reported file name or path; both detection paths compare against it to drop repeat
     * events for the same file.
     */
    private String mLastObservePath;


    /**
     * Set from the Context in Init and used only for the storage permission check in onChange.
     */
    private lgame mLgame;


    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * A null Handler means ContentObserver calls onChange directly on the thread that delivers the
     * notification, not on a looper.
     */
    public ScreenshotContentObserver() {
        super(null);
    }

    /**
     * The context must be an lgame instance, or the cast throws before anything is registered. The
     * same SDK test is repeated in register and unregister, so exactly one of fileObserver or
     * mContentResolver is set and later used.
     */
    public void Init(Context context) {
        mLgame = (lgame)context;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final String screenshotPath;
            // The manufacturer match ignores case, so a build reporting "XIAOMI" or "xiaomi"
            // watches the DCIM Screenshots folder. Any manufacturer not listed falls back to
            // Pictures/Screenshots.
            if (Build.MANUFACTURER.equalsIgnoreCase(CommonBadgeUtilImpl.MANUFACTURER_OF_HARDWARE_XIAOMI)) {
                //小米
                screenshotPath = ScreenShotPath.XIAOMI;
            } else if (Build.MANUFACTURER.equalsIgnoreCase(CommonBadgeUtilImpl.MANUFACTURER_OF_HARDWARE_VIVO)) {
                //vivo
                screenshotPath = ScreenShotPath.VIVO;
            } else {
                screenshotPath = ScreenShotPath.NORMAL;
            }

            fileObserver = new FileObserver(screenshotPath, FileObserver.CREATE) {
                @Override
                public void onEvent(int event, String path) {
                    // The path given here is relative to the watched folder. It is appended to
                    // screenshotPath, which ends with a separator, to give the full file path.
                    if (!TextUtils.isEmpty(path)
                            && event == FileObserver.CREATE) {
                        if (path.equalsIgnoreCase(mLastObservePath)) {
                            return;
                        }
                        // The file name is remembered only when a listener received it. With no
                        // listener, the same name can pass the duplicate check again later.
                        if (mListener != null) {
                            mListener.onDetectScreenshot(null,screenshotPath + path,Listener.FROM_TYPE_SYSTEM);
                            mLastObservePath = path;
                        }
                    }
                }
            };
        } else {
            mContentResolver = context.getContentResolver();
        }
        // Registration happens at the end, after the observer or resolver it needs has been
        // created.
        registerToSystem();
    }

    /**
     * Fields are cleared after unregistering, so calling onDestroy a second time would fail on the
     * null observer or resolver.
     */
    public void onDestroy() {
        unregisterToSystem();
        fileObserver = null;
        mContentResolver = null;
        mListener = null;
    }


    private void registerToSystem() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fileObserver.startWatching();
        } else {
            // Passing true also delivers changes to individual image URIs below the collection
            // URI, not just to the collection itself.
            mContentResolver.registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
        }
    }

    private void unregisterToSystem() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fileObserver.stopWatching();
        } else {
            mContentResolver.unregisterContentObserver(this);
        }
    }

    /**
     * Forwards with a null URI, which sends the call into the branch that queries the whole
     * collection.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Log.d("截屏","onShot: msg :");
        if (uri == null) {
            //API16以下版本
            Cursor cursor = null;
            try {
                Log.d("截屏", ": API16以下版本 :");
                // Rows are sorted by DATE_ADDED descending, so only the first row, the newest
                // image, is examined.
                cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, SORT_ORDER);
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    long addTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
                    Log.d("截屏", ": //加个过滤条件必须是1.5S内的图片 :");
                    // Both tests must pass. An image added 3 seconds ago, or one whose path has no
                    // screenshot keyword, is ignored.
                    if (matchAddTime(addTime) && matchPath(filePath)) {
                        if (filePath != null
                                && filePath.equalsIgnoreCase(mLastObservePath)) {
                            Log.d("截屏", ": //retrun:");
                            return;
                        }
                        mLastObservePath = filePath;
                        Log.d("截屏", ": //UnitySendMessage");
                        // Only a signal is sent to the game; the detected path is not passed
                        // along.
                        UnityPlayer.UnitySendMessage("RootScripts", "ScreenShotCallBack", "");
                    }
                }
            } catch (Exception e) {
                Log.d("截屏", "onShot: catch :");
                e.printStackTrace();
            } finally {
                // The cursor is closed whether the query succeeded, found nothing, or threw.
                try {
                    if (null != cursor) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            //API16及以上版本
            Cursor cursor = null;
            try {
                Log.d("截屏", ": API16及以上版本 :");
                if (uri.toString().startsWith(EXTERNAL_CONTENT_URI_MATCHER)) {
                    Log.d("截屏", ":  //2步");
                    if (mLgame != null ){
                        Log.d("截屏", ":  //permission1");
                        // If CheckPermission returns 0 or 2, the callback is sent at once, with no
                        // query, time check, or duplicate check.
                        int permissionVal = mLgame.CheckPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if ( permissionVal == 0
                                || permissionVal == 2 ){
                            Log.d("截屏", ": //permission2");
                            UnityPlayer.UnitySendMessage("RootScripts", "ScreenShotCallBack", "");
                            return;
                        }
                    }
                    // Queries only the changed URI, then applies the same freshness, path, and
                    // duplicate checks as the null-URI branch.
                    cursor = mContentResolver.query(uri, PROJECTION, null, null, SORT_ORDER);
                    if (null != cursor && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        long addTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
                        Log.d("截屏", ":  //添加图片的时间，单位秒:");
                        if (matchAddTime(addTime) && matchPath(filePath)) {
                            if (filePath != null
                                    && filePath.equalsIgnoreCase(mLastObservePath)) {
                                Log.d("截屏", ":  //retrun");
                                return;
                            }
                            mLastObservePath = filePath;
                            Log.d("截屏", ": //UnitySendMessage");
                            UnityPlayer.UnitySendMessage("RootScripts", "ScreenShotCallBack", "");
                        }

                    }
                }
            } catch (Exception e) {
                Log.d("截屏", "onShot: catch2 :");
                e.printStackTrace();
            } finally {
                try {
                    if (null != cursor) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * 针对小米，vivo的截屏
     *
     */
    public static final class ScreenShotPath {
        /**
         * Each folder path ends with a separator, so a file name from FileObserver can be appended
         * directly.
         */
        public static final String NORMAL = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Screenshots" + File.separator;
        public static final String XIAOMI = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Screenshots" + File.separator;
        public static final String VIVO = Environment.getExternalStorageDirectory() + File.separator + "截屏" + File.separator;
    }


    /**
     * In this class, onDetectScreenshot is called only by the FileObserver path, with a null URI,
     * a full path, and FROM_TYPE_SYSTEM.
     */
    public interface Listener {
        int FROM_TYPE_SYSTEM = 1;
        int FROM_TYPE_ACTION_SHEET = 2;

        void onDetectScreenshot(Uri uri, String path, int fromType);
    }

    /**
     * DATE_ADDED is in seconds. For example, with now at 1,000,000,001,200 ms and addTime at
     * 1,000,000,000 s, the elapsed time is 1200 ms, which is under 1500, so it matches. A
     * timestamp in the future gives a negative value and also matches.
     */
    private boolean matchAddTime(long addTime) {
        //convert s to ms
        long elapsedMillis = System.currentTimeMillis() - addTime * 1000;
        return elapsedMillis < TIME_MATCH_MILLISECOND;
    }

    private boolean matchPath(String path) {
        // Lowercasing makes the English keyword match "Screenshot_01.png" as well as
        // "screenshot_01.png".
        String lowerPath = path.toLowerCase();
        return lowerPath.contains(DISPLAY_NAME_EN) || lowerPath.contains(DISPLAY_NAME_CN);

    }


}
