/*
 * Stand-in for flutter_inappwebview's InAppWebView (a Flutter plugin's Android view, not served by
 * a registry): a plain WebView inflatable from XML, with the options object and the
 * evaluateJavascript(source, contentWorld, callback) form the picture-in-picture players call.
 */
package com.pichillilorenzo.flutter_inappwebview.in_app_webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class InAppWebView extends WebView {
    public InAppWebViewOptions options;

    public InAppWebView(Context context) {
        super(context);
    }

    public InAppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The plugin runs the script in the given content world; the page's own world is the only one here. */
    public void evaluateJavascript(String source, Object contentWorld, ValueCallback<String> resultCallback) {
        if (options != null && !options.javaScriptEnabled) {
            return;
        }
        getSettings().setJavaScriptEnabled(true);
        evaluateJavascript(source, resultCallback);
    }
}
