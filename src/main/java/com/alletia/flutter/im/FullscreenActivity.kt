/*
 * Flutter activity that is put into fullscreen before its Flutter view is set up, shows a
 * "FullScreen" toast and reapplies fullscreen when focus returns.
 */
package com.alletia.flutter.im

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import io.flutter.embedding.android.FlutterActivity

class FullscreenActivity : FlutterActivity() {

    companion object {
        const val TAG = "FullscreenActivity"
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so it acts before FlutterActivity builds its view.
        ThemeUtil.fullScreen(this)
        super.onCreate(savedInstanceState)

        Toast.makeText(context, "FullScreen", Toast.LENGTH_LONG).show()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied only when focus is gained, not when it is lost.
        if (hasFocus) {
            ThemeUtil.fullScreen(this)
            Log.d(TAG, "onWindowFocusChanged")
        }
    }
}
