/*
 * Stand-in for flutter_inappwebview's InAppWebViewOptions: the options the picture-in-picture
 * players set on their web view.
 */
package com.pichillilorenzo.flutter_inappwebview.in_app_webview;

public class InAppWebViewOptions {
    public Boolean useWideViewPort = true;
    public boolean javaScriptEnabled = true;
}
