/*
 * Answers two Flutter method-channel requests, "getDeviceBaseInfo" and "getDeviceRealTimeInfo",
 * with maps of device facts: CPU count and frequencies, hardware name, memory and storage sizes.
 * onAttachedToEngine must run first, because it sets the channel, the context and the
 * ActivityManager that both builders read. Each request runs on one shared background thread
 * through executeInBackground. The reply is then posted back to the main looper. CPU data comes
 * from /proc/cpuinfo and the cpufreq files in sysfs, memory from ActivityManager, and storage
 * sizes from StatFs, most of them divided down to mebibytes.
 */
package com.alletia.meemo.deviceinfo

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.text.TextUtils
import android.util.Log

import androidx.annotation.RequiresApi

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.tencent.lolm.PrivacyUtils

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlin.text.Charsets

/** DeviceInfoPlugin */
class DeviceInfoPlugin: FlutterPlugin, MethodCallHandler {

  private val TAG = "DeviceInfoPlugin"

  /**
   * Divisor that turns byte counts into mebibytes, e.g. 8589934592 / 1048576 = 8192; KB turns
   * kilobyte counts, such as PSS, into megabytes.
   */
  val MB = 1024 * 1024
  val KB = 1024

  private lateinit var channel: MethodChannel
  private lateinit var applicationContext: Context
  /**
   * Stays null until onAttachedToEngine runs, and both info builders return an empty map while it
   * is null.
   */
  private var activityManager: ActivityManager? = null

  /**
   * Delivers future callbacks on the main thread, where the channel replies are sent.
   */
  private val uiThreadExecutor = UiThreadExecutor()
  /**
   * A single thread, so requests queue and run one at a time in arrival order, never at once.
   */
  private val executor = Executors.newSingleThreadExecutor(ThreadFactoryBuilder()
          .setNameFormat("device-info-background-%d")
          .setPriority(Thread.NORM_PRIORITY)
          .build()!!)

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "deviceinfo")
    applicationContext = flutterPluginBinding.applicationContext
    channel.setMethodCallHandler(this)
    activityManager =
            applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  }

  /**
   * Any method name other than the two handled ones gets notImplemented, and those two reply later
   * from the background path.
   */
  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getDeviceBaseInfo") {
      executeInBackground(Callable {
        return@Callable getDeviceBaseInfo()
      }, result)
    } else if (call.method == "getDeviceRealTimeInfo") {
      executeInBackground(Callable {
        return@Callable getDeviceRealTimeInfo()
      }, result)
    } else {
      result.notImplemented()
    }
  }

  /**
   * Takes the last space-separated word of the "Hardware" line, e.g. "Hardware : Vendor Chip X100"
   * gives "X100"; a line with a second colon splits into more than two parts and is skipped.
   */
  private fun getHardwareInfo(): String {
    var reader: BufferedReader? = null
    return try {
      var info = ""
      reader = BufferedReader(FileReader("/proc/cpuinfo"))
      var line = reader.readLine()
      while (line != null) {
        val words = line.split(":")
        if (words.size == 2 && words[0].trim().equals("Hardware", true)) {
          info = words[1].trim()
          val infoSplit = info.split(" ")
          info = if (infoSplit.isNotEmpty()) infoSplit.last() else info
          break
        }
        line = reader.readLine()
      }
      info
    }catch (e: Throwable) {
      Log.e(TAG, "getHardwareInfo failed:", e)
      // An empty string, whether from a read error or no matching line, makes getDeviceBaseInfo
      // fall back to Build.HARDWARE.
      return ""
    } finally {
      reader?.close()
    }
  }

  /**
   * cat prints the first and the last core's maximum, e.g. "1804800\n2841600", and the larger
   * number is returned; with cpuNum 1 both paths name cpu0.
   */
  private fun getMaxCpuFreq(cpuNum: Int): String {
    var result = ""
    var maxFreq = 0
    try {
      val input = ProcessBuilder(
        "/system/bin/cat",
        "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq",
        "/sys/devices/system/cpu/cpu${cpuNum - 1}/cpufreq/cpuinfo_max_freq"
      ).start().inputStream
      val buffer = ByteArray(48)
      while (input.read(buffer) != -1) {
        // drop the zero padding of the buffer
        result = (result + String(buffer, Charsets.UTF_8)).trim { it == '\u0000' }
      }
      input.close()
    } catch (ex: java.lang.Exception) {
      ex.printStackTrace()
      // "N/A" holds no digits, so it passes through unchanged as the result.
      result = "N/A"
    }
    result = result.trim { it <= ' ' }
    try {
      val freqs = result.split("\n")
      for (freq in freqs) {
        if (TextUtils.isDigitsOnly(freq) && freq.toInt() > maxFreq) {
          maxFreq = freq.toInt()
        }
      }
    } catch (e: java.lang.Exception) {
      e.printStackTrace()
    }
    if (maxFreq > 0) {
      return maxFreq.toString()
    }
    // Reached when no line was a positive number, so the raw text is returned as it is.
    return result
  }

  /**
   * Mirrors getMaxCpuFreq but keeps the smallest value, e.g. "300000\n710400" gives "300000".
   */
  private fun getMinCpuFreq(cpuNum: Int): String {
    var result = ""
    var minFreq = 0
    try {
      val input = ProcessBuilder(
        "/system/bin/cat",
        "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq",
        "/sys/devices/system/cpu/cpu${cpuNum - 1}/cpufreq/cpuinfo_min_freq"
      ).start().inputStream
      val buffer = ByteArray(48)
      while (input.read(buffer) != -1) {
        // drop the zero padding of the buffer
        result = (result + String(buffer, Charsets.UTF_8)).trim { it == '\u0000' }
      }
      input.close()
    } catch (ex: java.lang.Exception) {
      ex.printStackTrace()
      result = "N/A"
    }
    result = result.trim { it <= ' ' }
    try {
      val freqs = result.split("\n")
      for (freq in freqs) {
        // minFreq == 0 means no value has been kept yet, so the first numeric line always wins.
        if (TextUtils.isDigitsOnly(freq) && (freq.toInt() < minFreq || minFreq == 0)) {
          minFreq = freq.toInt()
        }
      }
    } catch (e: java.lang.Exception) {
      e.printStackTrace()
    }
    if (minFreq > 0) {
      return minFreq.toString()
    }
    return result
  }

  private fun getCurCpuFreq(): String {
    // Stays "N/A" when the file can't be opened or read; only cpu0's current frequency is read.
    var result = "N/A"
    try {
      val fr = FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
      val br = BufferedReader(fr)
      val text = br.readLine()
      result = text.trim { it <= ' ' }
    } catch (e: FileNotFoundException) {
      e.printStackTrace()
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return result
  }


  /**
   * 获取手机内部可用空间大小
   */
  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  fun getAvailInternSize(): Long {
    val path = Environment.getDataDirectory()
    val stat = StatFs(path.path)
    val blockSize: Long = stat.blockSizeLong

    val availableBlocks: Long = stat.availableBlocksLong
    return stat.availableBytes / MB

  }

  /**
   * 获取手机内部空间总大小
   */
  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  fun getTotalInternSize(): Long {
    val path = Environment.getDataDirectory()
    val stat = StatFs(path.path)
    val totalBytes = stat.totalBytes
    return totalBytes / MB
  }

  /**
   * 获取手机 sd 卡可用空间大小
   */
  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  fun getAvailSDSize(extraPath: String?): Long {
    // Returns -1 when external storage isn't mounted; a non-null extraPath replaces the default
    // external directory.
    return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
      val sdcardPath = extraPath ?: Environment.getExternalStorageDirectory().path
      val stat = StatFs(sdcardPath)
      stat.availableBytes / MB
    } else {
      -1
    }
  }

  /**
   * 获取手机 sd 卡空间总大小
   */
  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  fun getTotalSDSize(extraPath: String?): Long {
    return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
      val sdcardPath = extraPath ?: Environment.getExternalStorageDirectory().path
      val stat = StatFs(sdcardPath)
      stat.totalBytes / MB
    } else -1
  }

  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private fun getDeviceBaseInfo(): HashMap<String, Any> {
    val map = HashMap<String, Any>()
    // With no ActivityManager, an empty map is returned and Flutter receives it as a success.
    val am = activityManager ?: return map
    try {
      val current = System.currentTimeMillis()
      val memoryInfo = ActivityManager.MemoryInfo()
      am.getMemoryInfo(memoryInfo)
      val cpuNum = Runtime.getRuntime().availableProcessors()
      // toInt throws on a non-numeric string such as "N/A"; the catch below logs it, and the map
      // goes back with only the keys set before the throw, here none.
      val maxFreq = getMaxCpuFreq(cpuNum).toInt()
      val minFreq = getMinCpuFreq(cpuNum).toInt()
      val curFreq = getCurCpuFreq().toInt()
      val sysTotalMem = memoryInfo.totalMem / MB
      map["sysMem"] = sysTotalMem.toInt()
      map["internSize"] = getTotalInternSize().toInt()
      map["sdSize"] = getTotalSDSize(null).toInt()
      map["model"] = PrivacyUtils.getModel()
      map["brand"] = Build.BRAND
      map["maxFreq"] = maxFreq
      map["minFreq"] = minFreq
      map["curFreq"] = curFreq
      map["cpuNum"] = cpuNum
      // Prefers the /proc/cpuinfo name and uses Build.HARDWARE only when that read gave nothing.
      val hardware = getHardwareInfo()
      if (hardware.isNotEmpty()) {
        map["hardware"] = hardware
      }else {
        map["hardware"] = Build.HARDWARE
      }
      val duration = System.currentTimeMillis() - current
    Log.i(
      TAG,
      " max:" + maxFreq + " min:" + minFreq + " cpuNum:" + map["cpuNum"] + " " + map["hardware"] + " takes: " + duration + " ms"
    )
    } catch (e: Throwable) {
      Log.e(TAG, "", e)
    }

    return map
  }

  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private fun getDeviceRealTimeInfo(): HashMap<String, Any> {
    val map = HashMap<String, Any>()
    val am = activityManager ?: return map
    try {
      val current = System.currentTimeMillis()
      // memoryClass is the app's per-process heap limit, already in megabytes.
      val appTotalMem = am.memoryClass
      val memoryInfo = ActivityManager.MemoryInfo()
      am.getMemoryInfo(memoryInfo)
      val sysTotalMem = memoryInfo.totalMem / MB
      val sysAvailMem = memoryInfo.availMem / MB
      val processInfos =  am.getProcessMemoryInfo(
        listOf(Process.myPid()).toIntArray()
      )
      // totalPss is reported in kilobytes, so e.g. 204800 / 1024 = 200 MB; it is asked for this
      // process's pid only.
      val totalPss: Int = if (processInfos.size == 1) {
        processInfos[0].totalPss / KB
      }else 0

      map["appTotalMem"] = appTotalMem
      // The available-memory level, in MB, at which the system treats memory as low.
      map["threshold"] = memoryInfo.threshold / MB
      map["sysMem"] = sysTotalMem.toInt()
      map["availInternSize"] = getAvailInternSize().toInt()
      map["availSDSize"] = getAvailSDSize(null).toInt()
      map["appMem"] = totalPss
      map["sysAvailMem"] = sysAvailMem.toInt()
      // Sent as a String, unlike the numeric entries beside it.
      map["sdk_int"] = Build.VERSION.SDK_INT.toString()
      val duration = System.currentTimeMillis() - current
      Log.i(TAG,
        "sysAvailMem:" + sysAvailMem + " sysTotalMem: " + sysTotalMem + " totalPss:" + processInfos[0].totalPss / KB + " nativePss: " + processInfos[0].nativePss / KB + " threshold: " + memoryInfo.threshold / MB + " memory:" + appTotalMem
              + " takes: " + duration + " ms")
    } catch (e: Exception) {
      Log.e(TAG, "", e);
    }

    return map

  }

  /**
   * The callback is registered before the task is queued, and the result is answered exactly once:
   * either success with the task's value or error with the exception's class name and message.
   */
  private fun <T> executeInBackground(task: Callable<T>, result: Result) {
    val future = SettableFuture.create<T>()
    Futures.addCallback(future, object : FutureCallback<T?> {
      override fun onSuccess(answer: T?) {
        result.success(answer)
      }

      override fun onFailure(t: Throwable) {
        result.error(t.javaClass.name, t.message, null)
      }
    }, uiThreadExecutor)
    executor.execute {
      try {
        // Any Throwable, including errors, becomes a failed future, so the Dart caller always gets
        // a reply.
        future.set(task.call())
      } catch (e: Throwable) {
        future.setException(e)
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only stops new calls; a task already queued on the executor still runs and replies.
    channel.setMethodCallHandler(null)
  }

  /**
   * Posts each command to the main looper's queue, so it runs later on the main thread, never
   * inline.
   */
  private class UiThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())
    override fun execute(command: Runnable) {
      handler.post(command)
    }
  }
}
