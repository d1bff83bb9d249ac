/*
 * Sets up and caches process-wide state for an Android app that embeds Flutter, and adds a set of
 * stand-alone helpers. initMeemoApp runs once per process and stores the application context,
 * package name and CPU architecture in companion fields. It also initialises logging, reporting,
 * networking and the WebView data directory. Later calls read those fields: getCpuArc,
 * getVersionCode and getSoDir build a per-version, per-ABI folder, decompressSoFile extracts one
 * native library into it from a zip inside the OBB file, and getFlutterShellArgs can point Flutter
 * at libapp.so there. initMeemoApp must run first so that appContext is set.
 */
package com.alletia.meemo.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.os.Process
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast
import androidx.annotation.RequiresApi
import com.getkeepsafe.relinker.ReLinker
import com.google.gson.Gson
import com.alletia.common.log.Level
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.report.ReportUtil
import com.tencent.lolm.PrivacyUtils
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Method
import java.math.BigInteger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Has no instance members; everything lives in the companion object, so every field below is
 * shared by the whole process.
 */
class MeemoUtil {
    companion object {
        /**
         * CPU_ARM64 is both the substring searched for in nativeLibraryDir and the value stored in
         * cpuArc; getFullArchName maps the short names to the private ABI folder names below.
         */
        const val CPU_ARM64 = "arm64"
        const val CPU_ARMV7 = "armv7"
        private const val CPU_ABI_ARM64 = "arm64-v8a"
        private const val CPU_ABI_ARMV7 = "armeabi-v7a"
        const val TAG = "MeemoUtil"

        private const val TDM_DEBUG_LOG = false

        /**
         * Becomes true only after initLog succeeds, so a failed attempt is retried on the next
         * call.
         */
        private var logInited = false
        /**
         * Set only when a suffix was actually applied; WebView.setDataDirectorySuffix may only be
         * called before the process creates its first WebView.
         */
        var isWebViewDirInit = false
        /**
         * -1 means "not read yet"; getVersionCode caches the first successful read here.
         */
        private var versionCode = -1
        /**
         * Set only at the end of the try block in initMeemoApp, so any exception there makes the
         * next call rerun the whole setup.
         */
        private var inited = false

        /**
         * Holds the application context rather than the caller's context, so the static field
         * keeps no Activity alive.
         */
        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null

        /**
         * An empty value means the architecture has not been detected; getCpuArc detects it
         * lazily.
         */
        private var cpuArc: String = ""

        /**
         * Handler bound to the main looper, used to move toasts off background threads.
         */
        private val mainLooper = Handler(Looper.getMainLooper())

        /**
         * Stays empty until initMeemoApp has run.
         */
        var packageName = ""

        var isClubInFront = false

        @JvmStatic
        fun dp2px(context: Context, dp: Double): Int {
            // Adding 0.5 before truncating rounds half up for positive values: 10 dp at density
            // 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
            val scale = context.resources.displayMetrics.density
            return (dp * scale + 0.5).toInt()
        }

        @JvmStatic
        fun toast(context: Context, msg: String) {
            // A toast needs a looper thread; from any other thread it is posted and appears after
            // this method returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            } else {
                mainLooper.post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
            }
        }

        @JvmOverloads
        fun objToString(obj: Any?, defaultValue: String = ""): String {
            // These objTo helpers check the exact type and never convert: objToInt(5L) and
            // objToInt("5") both return the default, and so does objToLong(5).
            return if (obj is String) obj else defaultValue
        }

        @JvmOverloads
        fun objToInt(obj: Any?, defaultValue: Int = 0): Int {
            return if (obj is Int) obj else defaultValue
        }

        @JvmOverloads
        fun objToLong(obj: Any?, defaultValue: Long = 0): Long {
            return if (obj is Long) obj else defaultValue
        }

        @JvmOverloads
        fun objToBool(obj: Any?, defaultValue: Boolean? = false): Boolean? {
            // Returns Boolean? so a caller can pass null as the default and tell "absent" apart
            // from false.
            return if (obj is Boolean) obj else defaultValue
        }

        fun initMeemoApp(context: Context, useRemoteRes: Boolean) {
            // Assigned before the inited check, so every call refreshes the cached context even
            // when setup was already done.
            appContext = context.applicationContext
            if (MeemoUtil.inited) {
                TLog.d(TAG, "meemo app util(necessary res) is inited")
                return
            }
            try {
                packageName = context.packageName
                // Must come before initWebView at the end of this method, because that creates a
                // WebView and the suffix cannot be set after that.
                setWebViewDataDirectorySuffix(context)

                // Debug mode is on when the manifest marks the app debuggable or when a file named
                // verbose exists in the external log folder.
                val isDebuggable: Boolean =
                    0 != context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE || File(
                        context.getExternalFilesDir("log"),
                        "verbose"
                    ).exists()
                // A second marker file, tdm_verbose, in the same folder switches on verbose
                // reporting.
                val enableENVLog = File(context.getExternalFilesDir("log"), "tdm_verbose").exists()
                // Uses the context-free overload; it returns an empty string on failure, which
                // counts as neither the main nor the plugin process.
                val processName = getProcessName()
                val isMainProcess = processName == context.packageName
                val isPluginProcess = processName.endsWith(":plugin")
                Log.d(
                    TAG,
                    "proc name:$processName" + " isDebuggable:$isDebuggable" + " isMain:$isMainProcess" + " isPlugin:$isPluginProcess"
                )
                // The main process logs with the prefix meemo_main, and the ":plugin" process logs
                // with "app" and also sets up MMKV; any other process gets no file logging.
                if (isMainProcess) {
                    initLog(context, "meemo_main", isDebuggable)
                } else if (isPluginProcess) {
                    initLog(context, "app", isDebuggable)
                    val appCtx = context.applicationContext
                    MMKVUtil.init(appCtx)
                }
                // ReportUtil is initialised before initCpuArc because initCpuArc reports an event
                // in its finally block.
                ReportUtil.init(context, enableENVLog)
                CoreNet.getInstance().init(CoreNet.ENV_RELEASE)
                // Without remote resources cpuArc stays empty until getCpuArc fills it on demand.
                if (useRemoteRes) {
                    initCpuArc(context)
                }
                MeemoUtil.inited = true
            } catch (t: Throwable) {
                TLog.e(TAG, "", t)
            }

            // Runs even when the try block failed, but never after setup has completed, since the
            // early return above skips it; one device brand is excluded.
            if (Build.BRAND != "nubia") {
                initWebView(context)
            } else {
                TLog.w(TAG, "nubia sys bug, disable init")
            }
        }

        private fun initWebView(context: Context) {
            try {
                val ts = System.currentTimeMillis()
                // Builds a throwaway WebView only to log how long the first construction takes;
                // the instance is not kept.
                val webView = WebView(context)
                TLog.d(
                    TAG,
                    "onCreate webView=" + webView + " takes:" + (System.currentTimeMillis() - ts)
                )
            } catch (t: Throwable) {
                Log.e(TAG, "onCreate createWebView e=$t")
            }
        }

        private fun initLog(context: Context, prefix: String, debug: Boolean) {
            try {
                // Returns before loading the native library again once a previous call has
                // succeeded.
                if (logInited) {
                    Log.d(TAG, "init already")
                    return
                }
                // The marsxlog native library is loaded before TLog's file appender is enabled.
                ReLinker.loadLibrary(context, "marsxlog")
                Log.d(TAG, "init log now")
                val externalFilesDir = context.getExternalFilesDir(null)
                // Logs go to externalFilesDir/log, the same folder where initMeemoApp looks for
                // the marker files.
                val logPath = File(externalFilesDir, "log")
                if (!logPath.exists()) {
                    logPath.mkdirs()
                }
                TLog.enableFileAppender(context, debug, logPath.absolutePath, prefix)
                // Debug builds log everything from VERBOSE; otherwise only INFO and above.
                val level: Level = if (debug) Level.VERBOSE else Level.INFO
                TLog.setLevel(level)
                TLog.i(TAG, "tlog init done. debug:$debug")
                logInited = true
            } catch (t: Throwable) {
                t.printStackTrace()
                Log.e(TAG, "init log failed", t)
            }
        }

        private fun getProcessName(): String {
            // API 28+ has a public call; older versions call a hidden ActivityThread method
            // through reflection, and below API 18 that method returns the package name, which is
            // also the main process name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName()
            }
            try {
                val activityThread = Class.forName("android.app.ActivityThread")
                val methodNC =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) "currentProcessName" else "currentPackageName"
                val method: Method = activityThread.getDeclaredMethod(methodNC)
                return method.invoke(null) as String
            } catch (e: Throwable) {
                Log.e(TAG, "getProcessName e=$e")
            }
            return ""
        }

        /**
         * Gives each non-main process its own WebView data folder, using the package name as the
         * suffix; nothing happens below API 28.
         */
        fun setWebViewDataDirectorySuffix(context: Context) {
            try {
                if (isWebViewDirInit) {
                    return
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return
                }

                var processName = getProcessName(context)
                // For a process named "<pkg>:plugin" the suffix is set; in the main process
                // nothing happens and the flag stays false, so later calls check again.
                if (null != processName && !processName.equals(context.packageName)) {
                    WebView.setDataDirectorySuffix(context.packageName)
                    isWebViewDirInit = true
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.e(TAG, "set data directory error, process")
            }
        }

        /**
         * Finds this process by matching its pid in the running-process list and returns an empty
         * string when it is not listed.
         */
        fun getProcessName(context: Context): String {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningAppProcesses = am.runningAppProcesses
            for (processInfo: ActivityManager.RunningAppProcessInfo in runningAppProcesses) {
                if (processInfo.pid == Process.myPid()) {
                    return processInfo.processName
                }
            }
            return ""
        }

        fun getAvailableInternalStorageSize(): Long {
            val dataDirectory = Environment.getDataDirectory()
            val availFsStat = android.os.StatFs(dataDirectory.path)
            val blockSize = availFsStat.blockSizeLong
            val availableBlocks = availFsStat.availableBlocksLong
            // Free bytes are the block size times the free blocks, e.g. 4096 × 1,000,000 =
            // 4,096,000,000; the Long type keeps products above the Int range.
            return blockSize * availableBlocks
        }

        /**
         * Returns 0 when primary external storage is not mounted, even when a separate sdpath is
         * given; a null sdpath falls back to the primary external directory.
         */
        fun getAvailableExternalStorageSize(sdpath: String?): Long {
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                return 0
            }
            val availFsStat = android.os.StatFs(sdpath ?: Environment.getExternalStorageDirectory().path)
            val blockSize = availFsStat.blockSizeLong
            val availableBlocks = availFsStat.availableBlocksLong
            return blockSize * availableBlocks
        }

        /**
         * Decides by substring: a nativeLibraryDir containing "arm64" gives arm64, and any other
         * path gives armv7. On success the last path segment is reported (".../lib/arm64" reports
         * "arm64"). If the lookup throws first, cpuArc is left unchanged and "unknown" is
         * reported.
         */
        private fun initCpuArc(context: Context) {
            var nativeLibraryDir: String? = "unknown"
            try {
                val applicationInfo = context.applicationInfo
                val libraryDir = applicationInfo.nativeLibraryDir!!
                nativeLibraryDir = libraryDir
                if (libraryDir.contains(CPU_ARM64)) {
                    nativeLibraryDir = "nativeLibraryDir 64:$libraryDir"
                    TLog.d(TAG, nativeLibraryDir)
                    cpuArc = CPU_ARM64
                } else {
                    TLog.d(TAG, "nativeLibraryDir 32:$libraryDir")
                    cpuArc = CPU_ARMV7
                }
                nativeLibraryDir = libraryDir.substring(libraryDir.lastIndexOf("/") + 1)
            } catch (t: Throwable) {
                t.printStackTrace()
                TLog.e(TAG, "getCpuArc failed", t)
            } finally {
                try {
                    ReportUtil.reportEvent(
                        "ei",
                        mapOf("name" to "read_nativeLibraryDir_value", "desc" to nativeLibraryDir)
                    )
                } catch (inner: Throwable) {
                    inner.printStackTrace()
                }
            }
        }

        /**
         * Maps the id's MD5 onto [0, 1) by dividing by 2^(4 × hex length) = 2^128. A hash of
         * 8000…0 gives 0.5, so it passes for ratio 0.5. The same id always gets the same answer.
         */
        private fun isInSample(openId: String, ratio: Double): Boolean {
            val hashStr = generateHash(openId)
            val hashValue = BigInteger(hashStr, 16)
            val maxValue = BigInteger.valueOf(2).pow(hashStr.length * 4)
            val normalizedValue = hashValue.toDouble() / maxValue.toDouble()
            return normalizedValue <= ratio
        }

        private fun generateHash(openId: String): String {
            try {
                val digest = MessageDigest.getInstance("MD5")
                val hashBytes = digest.digest(openId.toByteArray(StandardCharsets.UTF_8))
                val hash = BigInteger(1, hashBytes)
                // %032x pads with leading zeros, so the string is always 32 hex digits and
                // isInSample always divides by 2^128.
                return String.format("%032x", hash)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("Failed to generate hash", e)
            }
        }

        /**
         * Errs toward reporting: an empty uid or any exception returns true.
         */
        fun shouldReport(uid: String, sampleRate: Double): Boolean {
            try {
                if (uid.isEmpty()) {
                    return true
                }
                return isInSample(uid, sampleRate)
            } catch (e: Throwable) {
                e.printStackTrace()
                return true
            }
        }

        fun getSafeHttpHeader(unSafeValue: String?): String {
            try {
                // Applies form URL encoding, so "a b/ü" becomes "a+b%2F%C3%BC"; anything thrown
                // yields an empty string.
                return URLEncoder.encode(unSafeValue, "UTF-8") ?: ""
            } catch (e: Throwable) {
                e.printStackTrace()
                return ""
            }
        }

        /**
         * Relies on appContext, which initMeemoApp sets; detects the architecture on the first
         * call when initMeemoApp skipped it.
         */
        fun getCpuArc(): String {
            if (appContext == null) {
                Log.e(TAG, "call init first")
            }
            if (cpuArc.isEmpty()) {
                initCpuArc(appContext!!)
            }
            return cpuArc
        }

        /**
         * Reads the deprecated int versionCode once and caches it; on failure it returns 0 and
         * leaves the cache at -1, so the next call tries again.
         */
        private fun getVersionCode(context: Context): Int {
            try {
                if (versionCode < 0) {
                    val pm = context.packageManager
                    versionCode =
                        pm.getPackageInfo(context.packageName, 0).versionCode
                }
                return versionCode
            } catch (t: Throwable) {
                Log.e(TAG, "", t)
            }
            return 0
        }

        /**
         * Returns 0 until initMeemoApp has stored a context.
         */
        fun getAppVerinfoForNonContext(): Int {
            try {
                if (null != appContext) {
                    return getVersionCode(appContext!!)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
            }
            return 0
        }

        /**
         * Builds filesDir/obblib/<versionCode>/<abi>, e.g. obblib/120/arm64-v8a, so each app
         * version and ABI gets its own folder; returns File("") if anything throws.
         */
        fun getSoDir(context: Context): File {
            try {
                val fullArchName = getFullArchName()
                return File(context.filesDir, "obblib/${getVersionCode(context)}/$fullArchName")
            } catch (t: Throwable) {
                t.printStackTrace()
                Log.e(TAG, "", t)
            }
            return File("")
        }

        fun getFullArchName(): String {
            return if (getCpuArc() == CPU_ARM64) CPU_ABI_ARM64 else CPU_ABI_ARMV7
        }

        /**
         * The name follows the pattern main.<versionCode>.<package>.obb, e.g. main.120.<pkg>.obb.
         * When the file is missing from obbDir, the filesDir/obbstore copy is returned without
         * checking that it exists.
         */
        fun getObbFilePath(context: Context): String {
            try {
                val obbDir = context.obbDir
                val obbName =
                    "main." + getVersionCode(context) + "." + context.packageName + ".obb"
                var obbFile = File(obbDir?.getAbsolutePath(), obbName)
                if (!obbFile.exists()) {
                    Log.e(
                        TAG,
                        "getObbFilePath obbFile not exist obbFile:$obbFile use backup path"
                    )
                    obbFile = File(context.filesDir, "obbstore/$obbName")
                }
                return obbFile.absolutePath
            } catch (t: Throwable) {
                Log.e(TAG, "getObbFilePath", t)
            }
            return ""
        }

        /**
         * Copies the stream to <soName>.tmp in 4 KB chunks and renames it only when the final file
         * is absent, so a partial write never appears under the final name. If the final file
         * already exists, it is kept unchanged and true is returned. soIs is closed here, so the
         * caller must stop reading from it.
         */
        private fun decompressSoFile(soIs: InputStream, soName: String, soPath: String): Boolean {
            try {
                val tmpFile = File("$soPath/$soName.tmp")
                val finalFile = File("$soPath/$soName")

                val `in` = BufferedInputStream(soIs)
                val out = FileOutputStream(tmpFile.getPath())
                val buffer = ByteArray(4096)
                var len = `in`.read(buffer)
                while (len != -1) {
                    out.write(buffer, 0, len)
                    len = `in`.read(buffer)
                }
                soIs.close()
                `in`.close()
                out.close()
                if (!finalFile.exists()) {
                    return tmpFile.renameTo(finalFile)
                } else {
                    return true
                }
            } catch (t: Throwable) {
                Log.e(TAG, "", t)
            }
            return false
        }

        /**
         * Reports free internal space, then locates a nested sos.zip for the current ABI inside
         * the OBB. It scans that archive's entries and extracts the first entry named soFileName
         * into getSoDir, reporting success and elapsed time. Any failure is reported; on an
         * IOException a leftover .tmp file is also removed.
         */
        fun decompressSoFile(context: Context, soFileName: String) {
            var zipFile: ZipFile? = null
            try {
                val availDataSize = MeemoUtil.getAvailableInternalStorageSize()
                ReportUtil.reportEvent(
                    "ei",
                    mapOf(
                        "name" to "decompress_so_file",
                        "code" to availDataSize.toString(),
                        "desc" to soFileName
                    )
                )
                val ts = System.currentTimeMillis()
                val obbPath: String = MeemoUtil.getObbFilePath(context)
                val obbFile = File(obbPath)
                // Fixed path inside the OBB, ending in <abi>/sos.zip, e.g.
                // .../libs/arm64-v8a/sos.zip.
                val sosName = "ShadowTrackerExtra/Content/libs/"
                    .plus(getFullArchName())
                    .plus("/sos.zip")
                if (!obbFile.exists()) {
                    val availDataSize = getAvailableInternalStorageSize()
                    val extra = mapOf("obb_path" to obbFile.path, "sos_zip_Path" to sosName)
                    Log.d(
                        TAG,
                        "decompressSoFile obbFile not exit obbFile:$obbFile availDataSize:$availDataSize"
                    )
                    ReportUtil.reportEvent(
                        "ei",
                        mapOf(
                            "name" to "obb_not_found",
                            "pkg_id" to context.packageName,
                            "size" to availDataSize.toString(),
                            "desc" to Gson().toJson(extra).toString()
                        )
                    )
                    // A missing OBB is reported together with the paths searched, and nothing is
                    // extracted.
                    return
                }
                var soDir = MeemoUtil.getSoDir(context)
                if (!soDir.exists()) {
                    soDir.mkdirs()
                }

                zipFile = ZipFile(obbFile.path)
                // If the OBB has no such entry, this assignment to a non-null type throws and
                // control goes to the catch block, which reports it.
                val ze: ZipEntry = zipFile!!.getEntry(sosName)
                val fis: InputStream? = zipFile.getInputStream(ze)
                // The entry is itself a zip, so its bytes are read again as a ZipInputStream.
                val zis = ZipInputStream(fis)
                var entry: ZipEntry? = zis.nextEntry
                while (entry != null) {
                    val entryName = entry.name
                    val entryFile = File(soDir, entryName)

                    // reject entries that would be extracted outside soDir
                    val entryCanonicalFile = entryFile.canonicalPath
                    // The trailing separator makes a sibling such as ".../arm64-v8a2" fail the
                    // prefix test. An entry "../x.so" resolves outside soDir and throws, which
                    // aborts the whole extraction, even though that entry would not have been
                    // extracted.
                    val baseCanonicalFile = soDir.canonicalPath + File.separator
                    if (!entryCanonicalFile.startsWith(baseCanonicalFile)) {
                        throw SecurityException("Illegal this: $entryName")
                    }
                    // Matches "libapp.so" and "lib/libapp.so" but not "xlibapp.so"; the file is
                    // always written flat as soDir/soFileName.
                    if (entryName == soFileName || entryName.endsWith("/$soFileName")) {
                        val status = MeemoUtil.decompressSoFile(zis, soFileName, soDir.path)
                        val cost = System.currentTimeMillis() - ts
                        ReportUtil.reportEvent(
                            "ei",
                            mapOf(
                                "name" to "decompress_cost",
                                "code" to (if (status) "1" else "0"),
                                "size" to availDataSize.toString(),
                                "duration" to cost.toString()
                            )
                        )
                        // Only the first match is extracted, and the stream was already closed by
                        // the private helper.
                        break
                    }
                    entry = zis.nextEntry
                }

                // These closes run only on the normal path; the finally block closes zipFile on
                // every path.
                fis!!.close()
                zis.close()
            } catch (e: Throwable) {
                Log.e(TAG, "decompressSoFile", e)
                ReportUtil.reportEvent(
                    "ei",
                    mapOf(
                        "name" to "decompress_so_file_exception",
                        "desc" to ReportUtil.toReportExceptionStr(e)
                    )
                )
                // Only IOException removes a partial .tmp so the next attempt starts clean; other
                // errors, such as the SecurityException above, leave it in place.
                if (e is IOException) {
                    val soDir = MeemoUtil.getSoDir(context)
                    if (soDir.exists()) {
                        val tmpFile = File("$soDir/${soFileName}.tmp")
                        if (tmpFile.exists()) {
                            tmpFile.delete()
                        }
                    }
                }
            } finally {
                zipFile?.close()
            }
        }

        /**
         * Starts from the Flutter arguments carried by the intent. In slice mode it adds an AOT
         * library path to libapp.so inside getSoDir, which decompressSoFile must have filled
         * beforehand; the file's existence is not checked.
         */
        fun getFlutterShellArgs(
            context: Context,
            intent: Intent,
            enableSliceMode: Boolean
        ): FlutterShellArgs {
            val args = FlutterShellArgs.fromIntent(intent)

            if (enableSliceMode) {
                val libPath = MeemoUtil.getSoDir(context).toString() + "/" + "libapp.so"
                args.add("--aot-shared-library-name=$libPath")
            }
            return args
        }

        /**
         * Returns (width, height) in pixels from the default display.
         */
        fun getScreenInfo(context: Context): Pair<Int, Int> {
            val metrics = DisplayMetrics()
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(metrics)
            val width = metrics.widthPixels
            val height = metrics.heightPixels
            return Pair(width, height)
        }

        /**
         * Returns the class name of the first launcher activity in this package whose name does
         * not contain "leak" (case-sensitive), not an Intent; returns null if there is none.
         */
        fun getMainActivityIntent(context: Context): String? {
            val mainIntent = Intent(Intent.ACTION_MAIN)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            mainIntent.setPackage(context.packageName)
            val pm = context.packageManager
            val startActivities = pm.queryIntentActivities(mainIntent, 0)
            for (startActivity in startActivities) {
                val activityInfo = startActivity.activityInfo
                val packageName = activityInfo.packageName
                val className = activityInfo.name
                Log.d(TAG, "Package Name: $packageName, Class Name: $className")
                if (!className.contains("leak")) {
                    return className
                }
            }
            return null
        }

        /**
         * Asks the launcher to pin a shortcut that opens shortcutLauncherActivity; the unsupported
         * and result cases are each reported.
         */
        fun createShortcut(
            context: Context,
            icon: Int,
            shortcutName: String,
            shortcutLauncherActivity: Class<out Activity>
        ) {
            try {
                // Pinned shortcuts need API 26, so older versions only report and return.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    ReportUtil.reportEvent(
                        "ei", mapOf(
                            "name" to "version_not_support",
                            "channel" to PrivacyUtils.getModel(),
                            "from" to Build.MANUFACTURER
                        )
                    )
                    return
                }

                val shortcutManager = context.getSystemService(
                    ShortcutManager::class.java
                )
                if (shortcutManager.isRequestPinShortcutSupported) {
                    // The fixed id means every call describes the same shortcut; ShortcutInfo
                    // requires the intent to carry an action, hence ACTION_VIEW.
                    val shortcutInfo: ShortcutInfo =
                        ShortcutInfo.Builder(context, "club-shortcut-id")
                            .setIcon(Icon.createWithResource(context, icon))
                            .setShortLabel(shortcutName)
                            .setIntent(
                                Intent(context, shortcutLauncherActivity)
                                    .setAction(Intent.ACTION_VIEW)
                            )
                            .build()
                    // The system broadcasts this result intent back if the shortcut gets pinned;
                    // FLAG_IMMUTABLE is required on newer API levels.
                    val pinnedShortcutPendingIntent: PendingIntent = PendingIntent.getBroadcast(
                        context, 0,
                        shortcutManager.createShortcutResultIntent(shortcutInfo), PendingIntent.FLAG_IMMUTABLE
                    )
                    // true only means the request reached the launcher, not that the user accepted
                    // it.
                    val res = shortcutManager.requestPinShortcut(
                        shortcutInfo,
                        pinnedShortcutPendingIntent.intentSender
                    )
                    Log.d(TAG, "create shortcut:$res")
                    ReportUtil.reportEvent(
                        "ei", mapOf(
                            "name" to "create_shortcut_result",
                            "code" to if (res) "1" else "0",
                            "channel" to PrivacyUtils.getModel(),
                            "from" to Build.MANUFACTURER,
                            "third_code" to Build.VERSION.SDK_INT.toString()
                        )
                    )
                } else {
                    Log.d(TAG, "not support shortcut")
                    ReportUtil.reportEvent(
                        "ei", mapOf(
                            "name" to "not_support_pin_shortcut",
                            "channel" to PrivacyUtils.getModel(),
                            "from" to Build.MANUFACTURER,
                            "third_code" to Build.VERSION.SDK_INT.toString()
                        )
                    )
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                TLog.e(TAG, "", t)
            }
        }

        /**
         * Doubles the sample size while half the width, divided by it, still reaches reqWidth;
         * only width is considered. For outWidth 4000 and reqWidth 500: 2000/1, 2000/2 and 2000/4
         * all reach 500, 2000/8 = 250 does not, so the result is 8 and the decoded width is 500.
         */
        fun calculateInSampleSize(
            options: BitmapFactory.Options, reqWidth: Int
        ): Int {
            var inSampleSize = 1
            val width: Int = options.outWidth
            if (width > reqWidth) {
                val halfWidth = width / 2
                while (halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }

        /**
         * Changes the JVM default locale and updates this context's Resources configuration in
         * place. Locale(languageCode) carries only a language with no region, e.g. "fr".
         */
        fun setLocale(context: Context, languageCode: String) {
            val locale = Locale(languageCode)
            Locale.setDefault(locale)

            val resources = context.resources
            val config = resources.configuration

            // API 24+ also sets the default and configuration LocaleList, since resource lookup
            // there uses a locale list rather than the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setLocaleForApi24(config, locale)
            } else {
                setLocaleLegacy(config, locale)
            }

            resources.updateConfiguration(config, resources.displayMetrics)
        }

        @RequiresApi(Build.VERSION_CODES.N)
        private fun setLocaleForApi24(config: Configuration, locale: Locale) {
            config.setLocale(locale)
            val localeList = LocaleList(locale)
            LocaleList.setDefault(localeList)
            config.setLocales(localeList)
        }

        @Suppress("DEPRECATION")
        private fun setLocaleLegacy(config: Configuration, locale: Locale) {
            config.locale = locale
        }
    }
}
