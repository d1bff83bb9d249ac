/*
 * Trampoline activity for incoming deep links that never shows its own UI and finishes right after
 * onCreate. On Android below 5.0 it only shows a toast. When remote resources are in use and not
 * yet unzipped, a matching URI is passed as a path-and-query string to MeemoSDK.launchClub.
 * Otherwise the URI is forwarded to SNSFlutterActivity. Any throwable is printed and swallowed, so
 * the activity still reaches super.onCreate and finish.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.im.R
import com.alletia.flutter.im.SNSFlutterActivity

class DeeplinkActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        Toast.makeText(this, applicationContext.getString(R.string.not_support_cur_sys_os), Toast.LENGTH_LONG).show()
        Log.e(TAG, "This feature is not supported on devices below Android 5.0")
        // super.onCreate must run before returning, or the platform throws
        // SuperNotCalledException.
        super.onCreate(savedInstanceState)
        finish()
        return
      }

      val uri = intent.data
      // 如果资源是远程加载的且尚未解压
      if (EngineResMgr.useRemoteRes && AssetsLoader.instance.getUnzippedAssets() == null) {
        // URIs with any other scheme or host launch nothing; the activity simply finishes.
        if (uri?.scheme == "lolm"  && uri?.host == "meemo") {
          // path 或 query 至少有一个不为空才跳转
          if (!uri?.path.isNullOrEmpty() || !uri?.query.isNullOrEmpty()) {
            // Example: path "/club" and query "id=3" give "/club?id=3". With only a path, the
            // result is "/club?".
            val data = (uri?.path ?: "") + "?" + (uri?.query ?: "")
            MeemoSDK.launchClub(applicationContext, data)
          }
        }
      } else {
        val nIntent = Intent()
        // setPackage plus setClass make the intent explicit and keep it inside this app.
        nIntent.setPackage(applicationContext.packageName)
        nIntent.data = uri
        nIntent.action = Intent.ACTION_VIEW
        nIntent.setClass(this, SNSFlutterActivity::class.java)
        startActivity(nIntent)
      }
    } catch (t: Throwable) {
      t.printStackTrace()
    }
    super.onCreate(savedInstanceState)
    finish()
  }

  companion object {
    private const val TAG = "DeeplinkActivity"
  }
}
