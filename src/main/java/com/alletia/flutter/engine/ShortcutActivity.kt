/*
 * Forwards a home-screen shortcut launch to its destination and then finishes itself. The target
 * URI comes from the launching intent, or else from the value saved under "sns_info" in MMKV, and
 * it is tagged with game_scene=shortcut. The tagged URI goes either to MeemoSDK.launchClub or to
 * SNSFlutterActivity. When no URI exists at all, the app's launcher activity is opened instead.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.report.ReportUtil

class ShortcutActivity : Activity() {
    companion object {
        const val TAG = "ShortcutActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Every step sits inside this try, so any throwable is only printed and finish() at the
        // end still runs.
        try {
            kotlin.run {
                super.onCreate(savedInstanceState)
                var data = intent.data
                if (data == null) {
                    val fromMMKV = MMKVUtil.decodeString("sns_info")
                    // Reports code "1" when a saved URI exists and "0" when the stored string is
                    // empty.
                    ReportUtil.reportEvent(
                        "ei", hashMapOf<String,Any?>(
                            "name" to "shortcut_launch", "code" to
                                    if(fromMMKV.isNotEmpty()) "1" else "0"
                        )
                    )
                    if(fromMMKV.isEmpty()) {
                        val mainActivityCls = MeemoUtil.getMainActivityIntent(applicationContext)
                        Log.i(TAG, "start game activity :$mainActivityCls")
                        if (mainActivityCls != null) {
                            val intent = Intent(Intent.ACTION_MAIN)
                            intent.addCategory(Intent.CATEGORY_LAUNCHER)
                            intent.component = ComponentName(
                                applicationContext,
                                mainActivityCls
                            )
                            startActivity(intent)
                        }
                        // Because run is inline, this return leaves onCreate itself, so this
                        // finish() replaces the one at the end.
                        finish()
                        return
                    }
                    data = Uri.parse(fromMMKV)
                }
                try{
                    // At this point data is non-null, coming from either the intent or the parsed
                    // saved string; if appending fails, data keeps its untagged value.
                    data = data!!.buildUpon().appendQueryParameter("game_scene", "shortcut").build()
                }catch (e:Throwable){
                    e.printStackTrace()
                }
                // While remote resources are in use and no unzipped assets are available yet, only
                // the URI string is handed to launchClub; otherwise SNSFlutterActivity is opened
                // directly with ACTION_VIEW.
                if (EngineResMgr.useRemoteRes && AssetsLoader.instance.getUnzippedAssets() == null) {
                    MeemoSDK.launchClub(applicationContext, data.toString())
                } else {
                    val intent = Intent()
                    intent.setPackage(applicationContext.packageName)
                    intent.data = data
                    intent.action = Intent.ACTION_VIEW
                    intent.setClass(this,SNSFlutterActivity::class.java)
                    startActivity(intent)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        finish()
    }
}
