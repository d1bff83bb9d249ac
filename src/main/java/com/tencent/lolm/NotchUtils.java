/*
 * Reports the navigation bar height, and whether the display has a cutout and how deep it is. From
 * API 28, both cutout queries read the DisplayCutout from the root window insets of the view
 * stored by SetDecorView, so SetDecorView must be called before they can return anything but false
 * or 0. Below API 28, the device brand picks a vendor-specific probe: reflection on a vendor
 * class, a system property, a system feature flag, or a fixed size. Every probe catches its own
 * exceptions and falls back to false or 0.
 */
package com.tencent.lolm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class NotchUtils {
    public static final int ROUNDED_IN_SCREEN_VOIO_MARK = 0x00000008;
    public static final int NOTCH_IN_SCREEN_VOIO_MARK = 0x00000020;
    public static final String DISPLAY_NOTCH_STATUS = "display_notch_status";

    /**
     * Returns 0 unless the context is non-null, the device has no permanent menu key, and the
     * system config says a navigation bar is shown. Only then is the platform's
     * navigation_bar_height dimension read, in pixels.
     */
    public static int getNavBarHeight(Context context) {
        int navigationBarHeight = 0;
        if (context != null && hasNavBar(context)) {
            if (hasNavBar(context.getResources())) {
                int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                }
            }
        }
        return navigationBarHeight;
    }

    public static boolean hasNavBar(Context context) {
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * A missing config resource gives false, but if the resource exists and reading it throws,
     * result keeps its initial value of true.
     */
    public static boolean hasNavBar(Resources resources) {
        boolean result = true;
        try {
            int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            if (resourceId > 0) {
                result = resources.getBoolean(resourceId);
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("lgame", "hasNavBar Exception");
        }
        return result;
    }

    /**
     * Shared by hasNotchInScreen and getNotchSize. It stays null until SetDecorView is called, and
     * each later call replaces it.
     */
    private static View decorView;

    public static void SetDecorView(View view) {
        decorView = view;
    }

    public static boolean hasNotchInScreen(Context context) {

        // Only the left and right safe insets are checked, so a cutout that insets just the top or
        // bottom edge counts as no notch here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(decorView == null)
                return false;

            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    int safeInsetsLeft = cutout.getSafeInsetLeft();
                    int safeInsetsRight = cutout.getSafeInsetRight();
                    return safeInsetsLeft > 0 || safeInsetsRight > 0;
                }
            }
            return false;
        }

        BrandType type = GetBrandType();

        DisplayMetrics dm = new DisplayMetrics();
        // The size checks below can only rule a notch out: returning false skips the vendor probe,
        // while falling through leaves the decision to that probe. If the window manager or the
        // decor view is missing, the checks are skipped entirely.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //通过解析Display直接对比删除虚拟导航栏和显示虚拟导航栏的差别
        if(wm != null && decorView != null) {
            Log.e("lgame", "android decorView getWidth: " + decorView.getWidth() + ", height: " + decorView.getHeight());
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                display.getRealMetrics(dm);
                Log.e("lgame", "android getRealMetrics getWidth: " + dm.widthPixels + ", height: " + dm.heightPixels);

                Point size = new Point(0, 0);
                display.getSize(size);
                Log.e("lgame", "android getSize getWidth: " + size.x + ", height: " + size.y);
                // With BrandType.Vivo, a decor width that differs from the display size width,
                // e.g. 2280 against 2340, returns false.
                if (type == BrandType.Vivo) {
                    if(decorView.getWidth() != size.x)
                        return false;
                }
                else if(type == BrandType.HUAWEI) {
                    // With BrandType.HUAWEI, a decor no wider than the display size, e.g. 2340
                    // against 2340, returns false; only a wider decor goes on to the probe.
                    if(decorView.getWidth() <= size.x)
                        return false;
                }
                else if(type == BrandType.Oppo) {
                    // getRealSize overwrites size, and the real width is then compared with the
                    // width from getRealMetrics; a larger real width returns false.
                    display.getRealSize(size);
                    Log.e("lgame", "android getRealSize getWidth: " + size.x + ", height: " + size.y);
                    if(size.x > dm.widthPixels)
                        return false;
                }
            }
        }

        switch (type) {
            case HUAWEI:
                return hasNotchInScreenInHuaWei(context);
            case Xiaomi:
                return hasNotchInScreenInXiaomi(context);
            case Oppo:
                return hasNotchInScreenInOppo(context);
            case Vivo:
                return hasNotchInScreenInVivo(context);
            default:
                break;

        }
        return false;
    }

    public static int getNotchSize(Context context) {
        // Returns the larger of the left and right safe insets, e.g. left 0 and right 88 gives 88.
        // A missing decor view, missing insets or a missing cutout gives 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(decorView == null)
                return 0;

            WindowInsets insets = decorView.getRootWindowInsets();
            if(insets != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    int l = cutout.getSafeInsetLeft();
                    int r = cutout.getSafeInsetRight();
                    return l > r ? l : r;
                }
                return 0;
            }
            return 0;
        }

        switch (GetBrandType()) {
            case HUAWEI:
                return getNotchSizeInHuaWei(context);
            case Xiaomi:
                return getNotchSizeInXiaomi(context);
            case Oppo:
                // A fixed pixel value for BrandType.Oppo, unlike BrandType.Vivo, which scales 27
                // dp by the screen density.
                return 80;
            case Vivo:
                return dip2px(context, 27);
            default:
                return 0;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 27 dp at density 2.625 is
     * 70.875, plus 0.5 is 71.375, which truncates to 71.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5F);
    }

    /**
     * Opens the default camera and writes its own parameters back to it. Any exception gives
     * false, including the one that follows when Camera.open returns null because there is no
     * back-facing camera. The camera is released whenever it was opened.
     */
    public static boolean isCameraUseable() {
        Camera camera = null;
        boolean usable;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
            usable = true;
        } catch (Exception e) {
            usable = false;
        }

        if (camera != null) {
            camera.release();
        }

        return usable;
    }

    // 华为刘海屏判断
    private static boolean hasNotchInScreenInHuaWei(Context context) {
        boolean ret = false;
        try {
            // A value of 1 in this secure setting returns false before the vendor class is asked.
            if(Settings.Secure.getInt(context.getContentResolver(), DISPLAY_NOTCH_STATUS, 0) == 1) {
                return false;
            }
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            // Returning from finally discards any exception, so every failure path yields the
            // initial false.
            return ret;
        }
    }

    // 华为刘海屏高度
    private static int getNotchSizeInHuaWei(Context context) {
        int[] ret = new int[]{0, 0}; // 第二项为高度
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("lgame", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("lgame", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("lgame", "getNotchSize Exception");
        } finally {
            // Index 1 of the returned array is used as the size. If reflection fails, the default
            // {0, 0} gives 0, and an array shorter than two elements also gives 0.
            if (ret.length > 1) {
                return ret[1];
            } else {
                return 0;
            }
        }
    }

    // 判断是不是刘海屏
    private static boolean hasNotchInScreenInXiaomi(Context context) {
        boolean ret = false;
        try {
            // SystemProperties is looked up by name and its getInt(String, int) is called with a
            // default of 0, so an absent property reads as 0 and only a value of exactly 1 means a
            // notch.
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            //参数类型
            Class[] typeParams = new Class[]{String.class, int.class};
            Method getInt = SystemProperties.getMethod("getInt", typeParams);
            //参数
            Object[] params = new Object[]{"ro.miui.notch", 0};
            int notch = (Integer) getInt.invoke(SystemProperties, params);
            ret = notch == 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ret;
        }
    }

    // 刘海屏高度
    private static int getNotchSizeInXiaomi(Context context) {
        int height = 0;
        Resources resources = context.getResources();
        // The status bar height dimension stands in for the notch size; without that resource the
        // result is 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    // 判断是不是刘海屏
    private static boolean hasNotchInScreenInOppo(Context context) {
        boolean ret = false;
        try {
            PackageManager pm = context.getPackageManager();
            ret = pm.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            return ret;
        }
    }

    // 判断是不是刘海屏
    private static boolean hasNotchInScreenInVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class vivoNotchScreen = cl.loadClass("android.util.FtFeature");
            Method get = vivoNotchScreen.getMethod("isFeatureSupport", int.class);
            // isFeatureSupport is static, so invoke ignores the class object passed as the
            // receiver. The flag asked about is NOTCH_IN_SCREEN_VOIO_MARK.
            ret = (boolean) get.invoke(vivoNotchScreen, NOTCH_IN_SCREEN_VOIO_MARK);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            return ret;
        }
    }

    /**
     * Compares Build.BRAND case-insensitively against four names in order. Any other brand maps to
     * Unknown, which makes both cutout queries return false or 0 below API 28.
     */
    private static BrandType GetBrandType() {
        if(Build.BRAND.equalsIgnoreCase("huawei")) {
            return BrandType.HUAWEI;
        }
        else if(Build.BRAND.equalsIgnoreCase("xiaomi")) {
            return BrandType.Xiaomi;
        }
        else if(Build.BRAND.equalsIgnoreCase("oppo")) {
            return BrandType.Oppo;
        }
        else if(Build.BRAND.equalsIgnoreCase("vivo")) {
            return BrandType.Vivo;
        }

        return BrandType.Unknown;
    }

    private enum BrandType {
        Unknown,
        HUAWEI,
        Xiaomi,
        Oppo,
        Vivo,
    }
}
