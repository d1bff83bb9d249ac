/*
 * Decides whether a batch of media paths needs downloading and reports the outcome through a
 * three-callback listener. If no entry matches the web-URL pattern, the paths are returned at
 * once; otherwise the extension class is looked up by name at run time and its static download
 * method is called with a proxy of the extension's own listener type, which forwards success and
 * failure to the caller's listener.
 */
package com.peldavio.tools;

import android.content.Context;
import android.util.Patterns;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class GLMediaDownloadWrapper {

    public static final String GLMediaToolsClassPath = "com.peldavio.extend.GLMediaTools";
    public static final String GLMediaToolsOnMediaDownloadListenerClassPath = GLMediaToolsClassPath + "$OnMediaDownloadListener";

    /**
     * Returns true as soon as one entry matches the whole web-URL pattern, so later entries are
     * not checked; an empty array gives false.
     */
    private static boolean isContainsRemoteUrl(String[] urls) {
        for (String url: urls) {
            if (Patterns.WEB_URL.matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The listener may be null, in which case outcomes are only logged.
     */
    public static void download(Context act, final String[] urls, final OnMediaDownloadListener listener) {
        // check if all urls are local files
        if (isContainsRemoteUrl(urls)) {
            GLLog.d("GLMediaDownloadWrapper all urls contains remote url, starting download");
            // we need to download them
            try {
                Class<?> extensionClass = Class.forName(GLMediaToolsClassPath);
                Class<?> listenerClass = Class.forName(GLMediaToolsOnMediaDownloadListenerClassPath);
                // The method lookup needs the extension's own listener type as its third
                // parameter, which is why that nested class is also loaded by name.
                Method downloadMethod = extensionClass.getMethod("download", Context.class, String[].class, listenerClass);
                // The target is null because the method is static; the proxy lets this class
                // supply the extension's listener without referring to its type at compile time.
                downloadMethod.invoke(null, act, urls, GLProxyFactory.createProxy(listenerClass, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onAllMediaDownloaded")) {
                            List<String> urls = (List<String>) args[0];
                            GLLog.d("GLMediaDownloadWrapper download success: " + args[0]);
                            if (listener != null) {
                                listener.onAllMediaDownloaded(urls);
                            }
                        }
                        else if (method.getName().equals("onMediaDownloadFailed")) {
                            String error = (String) args[0];
                            GLLog.d("GLMediaDownloadWrapper download failed with error: " + error);
                            if (listener != null) {
                                listener.onMediaDownloadFailed(error);
                            }
                        }
                        // Calls to any other proxy method are ignored and get null back.
                        return null;
                    }
                }));
            } catch (Exception e) {
                // Any failure in the lookup or in the invoked call, including a missing class,
                // ends here and is reported as the extension being unavailable.
                GLLog.d("GLMediaDownloadWrapper: " + e.getMessage());
                /**
                 * need to tell user, download extension is not yet available
                 */
                if (listener != null) {
                    listener.onNeedDownloadExtension("remote url share requires download extension");
                }
            }
        } else {
            // all urls are local files, just return to user
            GLLog.d("GLMediaDownloadWrapper all urls are local, just return back");
            if (listener != null) {
                // An empty array gives an empty list; the list is a fixed-size view over the
                // caller's array.
                listener.onAllMediaDownloaded(Arrays.asList(urls));
            }
        }
    }

    public interface OnMediaDownloadListener {
        void onAllMediaDownloaded(List<String> urls);
        void onMediaDownloadFailed(String error);
        void onNeedDownloadExtension(String message);
    }
}
