/*
 * Singleton that makes sure the engine resources are available before use. When resources are
 * remote, ensureResLoaded queues the caller's OnResLoad. It then either assembles assets in the
 * background or opens LoadingActivity. Both paths end in notifyResLoadedResult. That method
 * applies custom asset and snapshot paths and the leak switch to the FlutterLoader, then notifies
 * and clears every queued callback. When resources are bundled, the caller is answered at once
 * with code 0 and null info and is never queued.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alletia.flutter.im.BuildConfig
import com.alletia.meemo.utils.config.PBConfigMgr
import io.flutter.FlutterInjector
import java.io.File

object EngineResMgr {
    private const val TAG = "EngineResMgr"

    /**
     * Pending listeners shared between ensureResLoaded, which adds them, and
     * notifyResLoadedResult, which drains them.
     */
    private val resLoadCallbacks = ArrayList<OnResLoad>()
    // 是否使用远程包(方案一，app分发不带资源)
    val useRemoteRes: Boolean = BuildConfig.USE_REMOTE_RES

    // 通知外部资源加载结果
    fun notifyResLoadedResult(code: Int, msg: String?, assetsInfo: AssetsInfo?) {
        // Loader settings change only on success with non-null info; failures still reach every
        // callback below.
        if (code == 0 && assetsInfo != null) {
            // 开启自定义assets
            if (assetsInfo.extObj?.separateAssets == 1) {
                // Example: localAssetsPath "/data/res" gives "/data/res/flutter_assets".
                val assetsPath = "${assetsInfo.localAssetsPath}/flutter_assets"
                // 检查assets目录是否存在
                val assetsDir = File(assetsPath)
                // If the directory is missing, the loader keeps its default assets and only an
                // error is logged.
                if (assetsDir.exists()) {
                    FlutterInjector.instance().flutterLoader().setCustomAssetsPath(assetsPath)
                    Log.d(TAG, "use custom assets")
                } else {
                    Log.e(TAG, "error:assets not exist")
                }
            }
            // 开启自定义rodata
            if (assetsInfo.extObj?.separateSo == 1) {
                val vmSnapshotPath = "${assetsInfo.localAssetsPath}/VmSnapshotData.dat"
                val vmSnapshotFile = File(vmSnapshotPath)
                val isoSnapshotPath = "${assetsInfo.localAssetsPath}/IsolateSnapshotData.dat"
                val isoSnapshotFile = File(isoSnapshotPath)
                // Both snapshot files must exist before either path is set, so the loader never
                // gets a mixed pair.
                if (vmSnapshotFile.exists() && isoSnapshotFile.exists()) {
                    FlutterInjector.instance().flutterLoader().setCustomVmSnapshotData(vmSnapshotPath)
                    FlutterInjector.instance().flutterLoader().setCustomIsolateSnapshotData(isoSnapshotPath)
                    Log.d(TAG, "use custom rodata")
                } else {
                    Log.e(TAG, "error:rodata not exist")
                }
            }

            // This overrides the switch set in ensureResLoaded. A null extObj, or any value other
            // than 1, turns leaking off.
            FlutterInjector.instance().flutterLoader().setDartVmLeakSwitch(assetsInfo.extObj?.dartVmLeakSwitch == 1)
        }
        resLoadCallbacks.forEach {
            it?.onResult(code, msg, assetsInfo)
        }
        // Clearing means each registration gets one result; later loads must register again.
        resLoadCallbacks.clear()
    }

    // 由外部触发加载
    fun ensureResLoaded(context: Context, resLoadCallback: OnResLoad, preDownload: Boolean? = false) {
        // leak客户端vm
        try {
            // The config flag defaults to true when absent. Failures are only logged, so loading
            // continues.
            if (!PBConfigMgr.getInstance().optBool("a_dartLeakVm", true)) {
                FlutterInjector.instance().flutterLoader().setDartVmLeakSwitch(false)
                Log.d(TAG, "a_dartLeakVm leakVm: false")
            } else {
                FlutterInjector.instance().flutterLoader().setDartVmLeakSwitch(true)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "set leakVm failed", t)
        }
        // 获取远程资源
        if (useRemoteRes) {
            // 注册回调
            if (!resLoadCallbacks.contains(resLoadCallback)) {
                resLoadCallbacks.add(resLoadCallback)
            }
            //预加载
            if (preDownload == true) {
                // Headless assembly with no UI; unlike LoadingActivity, it passes true as the last
                // argument.
                AssetsLoader.instance.assembleAssets(context, object : OnAssetCallback {
                    override fun onSuccess(assets: AssetsInfo) {
                        notifyResLoadedResult(0, null, assets)
                    }
                    override fun onFailed(code: Int, msg: String) {
                        notifyResLoadedResult(code, msg, null)
                    }

                    override fun onProgress(
                        downloaded: Int,
                        total: Int
                    ) {
                    }
                }, preDownload == true)
            } else {
                // 打开加载页
                val intent = Intent(context, LoadingActivity::class.java)
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }

        } else  {
            // 资源已内置，直接回调
            resLoadCallback?.onResult(0, null, null)
        }
    }
}
