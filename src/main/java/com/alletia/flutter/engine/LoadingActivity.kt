/*
 * Full-screen activity that runs asset assembly in the foreground and shows download progress. On
 * success it reports to EngineResMgr and closes. On failure it swaps the progress widgets for an
 * error message with retry and back buttons. Back reports the stored failure code to EngineResMgr.
 * Close asks AssetsLoader to quit and finishes without reporting directly. The hardware back key
 * is swallowed, and every lifecycle step is forwarded to ReportUtil.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.alletia.flutter.im.R
import com.alletia.flutter.im.ThemeUtil
import com.alletia.meemo.utils.report.ReportUtil

class LoadingActivity : Activity() {
    private lateinit var progressText: TextView
    private lateinit var tips:TextView
    private lateinit var cancel:TextView
    private lateinit var retry:TextView
    private lateinit var errTips:TextView
    private lateinit var errImage:ImageView
    private lateinit var loading:ProgressBar
    /**
     * Last failure code reported by the back button; it stays ERR_UNKNOWN until a failure arrives.
     */
    private var resultCode = AssetsLoader.ERR_UNKNOWN
    private var resultMsg = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtil.fullScreen(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        overridePendingTransition(R.anim.enter_anim_alpha, 0)
        progressText = findViewById(R.id.tv_progress)
        tips = findViewById(R.id.tips)
        loading = findViewById(R.id.loading)
        errImage = findViewById(R.id.iv_empty)
        cancel = findViewById(R.id.back)
        retry = findViewById(R.id.retry)
        errTips = findViewById(R.id.err_tips)

        retry.setOnClickListener(clickListener)
        cancel.setOnClickListener(clickListener)
        // This view is not toggled by updateView, so it is wired in both the progress and the
        // error state.
        findViewById<View>(R.id.close).setOnClickListener(clickListener)

        val data = HashMap<String, String>()
        data["name"] = "loading_assets_activity"
        ReportUtil.reportEvent("ei", data)

        doLoad()
    }

    private fun doLoad() {
        // false is the last argument here, while the preDownload path in EngineResMgr passes true.
        AssetsLoader.instance.assembleAssets(applicationContext, object : OnAssetCallback {
            override fun onSuccess(assets: AssetsInfo) {
                // Queued callbacks are notified before the activity closes.
                EngineResMgr.notifyResLoadedResult(0, null, assets)
                finish()
            }

            override fun onFailed(code: Int, msg: String) {
                notifyFailed(code, msg)
            }

            override fun onProgress(
                downloaded: Int,
                total: Int
            ) {
                // The guard avoids division by zero. Example: 512 of 2048 gives 0.25.
                if (total > 0) {
                    updateProgress(downloaded * 1.0F/ total)
                }
            }

        }, false)
    }

    fun updateProgress(percent: Float) {
        // Example: 0.25 becomes "25.00" and displays "25.00%". The default locale may use a comma
        // separator.
        val p =  String.format("%.2f", percent * 100)
        progressText.text = "${p}%"
    }

    /**
     * true shows the error image, texts and buttons and hides the progress widgets; false does the
     * reverse.
     */
    private fun updateView(showBtn: Boolean) {
        val visibility = if (showBtn) View.VISIBLE else View.GONE
        val showProgress = if (showBtn) View.GONE else View.VISIBLE
        errImage.visibility = visibility
        cancel.visibility = visibility
        retry.visibility = visibility
        errTips.visibility = visibility
        progressText.visibility = showProgress
        tips.visibility = showProgress
        loading.visibility = showProgress
    }

    private fun notifyFailed(code: Int, msg: String?) {
        // 用户主动退出
        if (code == AssetsLoader.ERR_FORCE_QUIT) {
            return;
        }
        updateView(true)
        val download = resources.getString(R.string.download_failed)
        val storage = resources.getString(R.string.download_storage_err)
        // 存储空间不足
        val errMsg = if (code == AssetsLoader.ERR_STORAGE_UNAVAILABLE) {
            // Both resource strings take the numeric code as their format argument.
            String.format(storage, code)
        } else {
            String.format(download, code)
        }
        errTips.text = errMsg
        progressText.text = ""
        resultCode = code
        resultMsg = msg?:""
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming back keeps the user on this screen until they choose back, retry or close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun finish() {
        super.finish()
        // The exit fade applies only when set after super.finish.
        overridePendingTransition(0, R.anim.exit_anim_alpha)
    }

    private val clickListener : View.OnClickListener = View.OnClickListener {
        when(it.id) {
            R.id.back -> {
                EngineResMgr.notifyResLoadedResult(resultCode, resultMsg, null)
                finish()
            }
            R.id.retry -> {
                // Retry restores the progress view and assembles again; resultCode keeps the old
                // failure until a new one arrives.
                updateView(false)
                doLoad()
            }
            R.id.close -> {
                AssetsLoader.instance.quitByUser()
                finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        ReportUtil.onStart()
    }

    override fun onPause() {
        super.onPause()
        ReportUtil.onPause()
    }

    override fun onResume() {
        super.onResume()
        ReportUtil.onResume()
    }

    override fun onStop() {
        super.onStop()
        ReportUtil.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        ReportUtil.onRestart()
    }

    override fun onDestroy() {
        super.onDestroy()
        ReportUtil.onDestroy()
    }
}
