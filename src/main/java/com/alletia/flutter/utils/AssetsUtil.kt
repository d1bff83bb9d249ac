/*
 * Reads a whole text file into one string. When Flutter has a non-empty custom assets path, it
 * reads from the file system; otherwise it reads from the app's bundled assets.
 */
package com.alletia.flutter.utils

import android.content.Context
import android.util.Log
import io.flutter.FlutterInjector
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader

object AssetsUtil {
    private const val TAG = "AssetsUtil"

    fun readAssetToString(context: Context, name: String?): String {
        val builder = StringBuilder()
        var inputStream: InputStream? = null
        var isr: InputStreamReader? = null
        var reader: BufferedReader? = null
        try {
            val loader = FlutterInjector.instance().flutterLoader()
            val debugAssets = loader.customAssetsPath
            val debugOn = debugAssets != null && debugAssets.isNotEmpty()

            inputStream = if (debugOn) {
                // In this mode, name is used directly as a file path.
                FileInputStream(name)
            } else {
                val asset = context.assets
                asset.open(name!!)
            }
            isr = InputStreamReader(inputStream, "UTF-8")
            reader = BufferedReader(isr)
            var line: String?
            while (reader.readLine().also { line = it } != null) builder.append(line)
            reader.close()
        } catch (e: Exception) {
            Log.e(TAG, "readAssetToString: e$e")
        } finally {
            // Runs after both success and failure, so closing the streams is attempted on every
            // path.
            closeQuietly(inputStream, isr, reader)
        }
        return builder.toString()
    }

    // 关闭时的异常只记录日志
    private fun closeQuietly(
        inputStream: InputStream?,
        isr: InputStreamReader?,
        reader: BufferedReader?
    ) {
        try {
            inputStream?.close()
            isr?.close()
            reader?.close()
        } catch (e: Throwable) {
            Log.e(TAG, "close input stream err: e$e")
        }
    }
}
