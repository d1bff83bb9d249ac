/*
 * Sends JSON POST and query-string GET requests to one of several environment hosts through a
 * single shared OkHttp client and delivers parsed results to callbacks on the main thread. The
 * client is built by init, which must run before any request. Each request first passes through
 * interceptors that add device and user headers and re-buffer JSON bodies. POST failures and 5xx
 * responses can be retried with exponential back-off, driven by remote config. Every completion is
 * reported as a metrics event before the response is parsed.
 */
package com.alletia.meemo.utils.net

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.alletia.common.log.TLog
import com.alletia.meemo.tquic.okhttp.TQuicInterceptor
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil
import com.tencent.lolm.PrivacyUtils
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlin.math.pow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import org.apache.http.conn.ssl.SSLSocketFactory

class CoreNet private constructor() {
    private var httpClient: OkHttpClient? = null

    /**
     * Maps the environment code to a host, refreshes the retry settings from config on every call,
     * and rebuilds the client only when the code differs from the current env or no client exists
     * yet. Any unknown code falls back to the release host.
     */
    fun init (env: Int) {
        // Computed before this.env is reassigned further down, so it compares the new code with
        // the previous one.
        val isChanged = this.env != env

        when(env) {
            ENV_DEV -> { hostUrl = DEV_HOST; envName = "ENV.DEV"; }
            ENV_BETA -> { hostUrl = BETA_HOST; envName = "ENV.BETA" }
            ENV_RELEASE -> { hostUrl = RELEASE_HOST; envName = "ENV.RELEASE" }
            3 -> { hostUrl = EXPERIENCE_HOST; envName = "ENV.EXPERIENCE" }

            else -> { hostUrl = RELEASE_HOST; envName = "ENV.RELEASE" }
        }

        // Retry settings are re-read on every init, even when the client is kept.
        retrySwitch = PBConfigMgr.getInstance().optBool("retry_net_req", false)
        retryTimes = PBConfigMgr.getInstance().optInt("retry_net_req_times", DEFAULT_RETRY_COUNT)
        retryBaseDelay = PBConfigMgr.getInstance().optLong("retry_net_req_delay", DEFAULT_RETRY_BASE_DELAY)

        if (isChanged || httpClient == null) {
            Log.i(TAG, "env changed:changed this.env=${this.env} evn:$env $hostUrl lolm")
            this.env = env
            // The tquic branch, the plain branch and the catch all build the client through
            // createHttpClient, which checks the tquic flag again itself.
            try {
                if (isEnableTquic()) {
                    TLog.d(TAG, "tquic was enabled")
                    httpClient = createHttpClient().build()
                } else {
                    httpClient = createHttpClient().build()
                }

            } catch (e:Throwable) {
                httpClient = createHttpClient().build()
            }
        }
    }

    /**
     * Application interceptors run in the order they are added: common headers, SSL handshake,
     * body logging, JSON body rebuild, then TQuic when enabled. The logger therefore sees the
     * headers added by CommonParamIntercept.
     */
    private fun createHttpClient(): OkHttpClient.Builder {
        val log = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                TLog.v("HttpLogging", message)
            }
        })

        log.level = HttpLoggingInterceptor.Level.BODY

        //关闭 java.net.HttpURLConnection 的所有日志输出
        var java_net_urlconnection_logger: Logger = Logger.getLogger(HttpURLConnection::class.java.name)
        // Silences java.util.logging output from the platform HttpURLConnection and
        // HttpsURLConnection loggers.
        java_net_urlconnection_logger.level = Level.OFF
        java_net_urlconnection_logger = Logger.getLogger(HttpsURLConnection::class.java.name)
        java_net_urlconnection_logger.level = Level.OFF

        val builder = OkHttpClient.Builder()

        builder.connectTimeout(20, TimeUnit.SECONDS)
        builder.readTimeout(20, TimeUnit.SECONDS)
        builder.writeTimeout(20, TimeUnit.SECONDS)

        builder.addInterceptor(CommonParamIntercept())
                .addInterceptor(SSLHandshakeInterceptor())
                .addInterceptor(log)
                .addInterceptor(JsonBodyIntercept())

        // With tquic on, the protocol list puts QUIC ahead of HTTP/2 and HTTP/1.1.
        if (isEnableTquic()) {
            val protocols = listOf(Protocol.QUIC, Protocol.HTTP_2, Protocol.HTTP_1_1)

            builder.protocols(protocols)
            builder.addInterceptor(TQuicInterceptor())
        }

        builder.eventListenerFactory(EventListenerFactory())
        builder.connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))

        return setSSL(builder)
    }

    /**
     * Passing null key and trust managers makes the SSLContext use the platform defaults. If setup
     * throws, the error is logged and the builder is returned with OkHttp's default SSL settings.
     */
    private fun setSSL(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        try {
            val sslContext = SSLContext.getInstance("SSL") //SSL层的协议，不是 SSLSocket 中的参数
            sslContext.init(null, null, SecureRandom())
            val socketFactory = sslContext.socketFactory
            builder.sslSocketFactory(socketFactory)
            builder.hostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)
        } catch (e: Exception) {
            TLog.e(TAG, e.message)
        }

        return builder
    }


    /**
     * Posts to the current host with both profile headers left at their default false.
     */
    fun <T : Result> post(api: String, param: Any?, callback: INetCallback<T>? = null, noRetry: Boolean? = null) {
        post(hostUrl, api, param, callback, noRetry = noRetry)
    }


    /**
     *  Send POST requests in Profile
     */
    fun <T : Result> postAsProfile(api: String, param: Any?, callback: INetCallback<T>? = null,
                                   subpackageApiFormat: Boolean? = false, separateAarSoApi: Boolean? = false, noRetry: Boolean? = null) {
        // Same as post, but lets the caller set the two flag headers that CommonParamIntercept
        // turns into an appversion suffix.
        post(hostUrl, api, param, callback, subpackageApiFormat, separateAarSoApi, noRetry = noRetry)
    }

    /**
     * Shared POST path, also re-entered by retries with retry increased by one. With the default
     * of 3 retries, retry values 0 to 3 give at most four attempts in total. If init has not run,
     * httpClient!! throws; the throwable is only logged and the callback is not called.
     */
    private fun <T : Result> post(host: String, api: String, param: Any?, callback: INetCallback<T>? = null,
                                  subpackageApiFormat: Boolean? = false, separateAarSoApi: Boolean? = false, retry: Int = 0, noRetry: Boolean? = null
    ) {
        try {
            // A null param is sent as an empty body, which JsonBodyIntercept then leaves unchanged
            // because its length is 0.
            var jsonParam = if (null == param) "" else Gson().toJson(param)
            val body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonParam)

            val request = Request.Builder()
                    .url(host + "/" + api)
                    .header("subpackageApiFormat", subpackageApiFormat.toString())
                    .header("separateAarSoApi", separateAarSoApi.toString())
                    .tag(NetEventModel::class.java, NetEventModel())
                    .post(body).build()


            httpClient!!.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.d(TAG, "onFailure ${call.request().url().url().path} :$e")
                    report(-1, call, null, "post", retry, e)
                    TLog.printStackTrace(e)
                    // Retries are skipped when the caller opts out, when retries are off in
                    // config, or when the host could not be resolved.
                    if (noRetry == true || !retrySwitch || e is UnknownHostException) { // UnknownHostException 不重试
                        finalCallback(-1, "$e", null, callback)
                        return
                    }

                    if (retry >= retryTimes) {
                        finalCallback(-1, "$e", null, callback)
                    } else {
                        // The delay doubles with each attempt: with the 8000 ms base, retry 0
                        // waits 8000 ms, retry 1 waits 16000 ms and retry 2 waits 32000 ms.
                        mainHandler.postDelayed({ post(host, api, param, callback, subpackageApiFormat, separateAarSoApi, retry + 1) }, retryBaseDelay * 2.0.pow(retry).toInt())
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code()
                    // Only 5xx codes count for retry; 4xx and other codes go straight to
                    // responseCallback.
                    val serverError = code in 500..599
                    report(code, call, response.protocol(), "post", retry, null, response)
                    if (!serverError || noRetry == true || !retrySwitch) {
                        responseCallback(call, response, callback)
                    } else {
                        if (retry >= retryTimes) {
                            responseCallback(call, response, callback)
                        } else {
                            // The response is closed before it is discarded so its connection is
                            // released before the retry is scheduled.
                            response.close()
                            mainHandler.postDelayed({ post(host, api, param, callback, subpackageApiFormat, separateAarSoApi, retry + 1) }, retryBaseDelay * 2.0.pow(retry).toInt())
                        }
                    }
                }
            })
        } catch (e: Throwable) {
            TLog.e(TAG, "post error", e)
        }
    }



    /**
     * Builds a net_metrics event from the request path, status code, tag timings and an optional
     * exception summary, then sends it through ReportUtil. Errors are caught so reporting never
     * affects the request callbacks.
     */
    private fun report(code: Int, call: Call, protocol: Protocol?, scence: String, retry: Int = 0, e: IOException? = null, rsp: Response? = null) {
        try {
            // A true native_perf flag turns this reporting off completely.
            if (PBConfigMgr.getInstance().optBool("native_perf", false)){
                return
            }

            val path = call.request().url().encodedPath()

            val tag = call.request().tag(NetEventModel::class.java)

            // Requests to the reporting endpoint itself are not reported.
            if (path.contains("qapm/report"))
                return

           // Fetch timing and protocol are filled in only while the tag's protocol is still empty,
           // so a later report for the same tag does not overwrite them.
           if (tag?.protocol?.isEmpty() == true) {
               tag.protocol = protocol?.name ?: ""
               tag.fetchDuration = System.currentTimeMillis() - tag.start
           }

            val perfStr = Gson().toJson(tag)

            var longStr = ""
            try {
                if (e != null){
                    val limit = 600

                    val stackTrack = e.stackTraceToString()
                    // The stack text is cut to at most 600 characters: a 1500-character trace
                    // keeps its first 600, and a 400-character one is kept whole.
                    val maxIndex = if(stackTrack.length <= limit) stackTrack.length else limit
                    val ex = e.stackTraceToString().substring(0, maxIndex)
                    longStr = Gson().toJson(mapOf("name" to e.javaClass.simpleName,
                                                    "msg" to e.message,
                                                    "stack" to ex))
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            val params = mutableMapOf(  "name" to "net_metrics",
                            "id" to path,
                            "code" to code.toString(),
                            "scence" to scence,
                            "duration" to totalDuration(tag).toString(),
                            "desc" to perfStr,
                            "from" to cronetType.toString(),
                            "extra" to retry.toString())

            // long_str is added only when an exception summary was built.
            if (longStr.isNotEmpty()) params["long_str"] = longStr
            ReportUtil.reportEvent("ei", params)

        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }


    /**
     * Sums the six timing fields of the tag, or returns 0 when the request carried no tag.
     */
    private fun totalDuration(tag: NetEventModel?): Long {
        tag ?: return 0

        return tag.conDuration + tag.sslDuration + tag.dnsDuration + tag.requestDuration + tag.responseDuration + tag.fetchDuration
    }

    /**
     * Serialises param to a JSON object and turns each key into a key=value pair joined by
     * ampersands. Unlike post, this path has no retry and no try block around httpClient!!.
     */
    fun <T : Result> get(api: String, param: Any?, callback: INetCallback<T>? = null) {
        var query = ""
        param?.let {
            val json = Gson().toJsonTree(param) as JsonObject
            val sb = StringBuffer()
            for (k in json.keySet()) {
                // Values are written with JsonElement.toString, so {"a":"x","b":2} becomes
                // a="x"&b=2& with the string quotes kept and a trailing ampersand.
                sb.append("$k=${json.get(k) ?: ""}&")
            }
            query = sb.toString()
        }

        val request = Request.Builder()
                .get()
                .url(hostUrl + "/" + api + "?" + query)
                .tag(NetEventModel::class.java, NetEventModel())
                .build()

        httpClient!!.newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        TLog.printStackTrace(e)
                        report(-1, call, null, "get", 0, e);
                        finalCallback(-1, "", null, callback)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The reported code here is 0 rather than the HTTP status.
                        report(0, call, response.protocol(), "get")

                        responseCallback(call, response, callback)
                    }
                })
    }

    /**
     * Only status 200 is parsed. Any other status passes its code and raw body text to the
     * callback as the message.
     */
    private fun <T : Result> responseCallback(call: Call, response: Response, callback: INetCallback<T>?) {
        val code = response.code()
        if (code == 200) {
            try {
                val respStr = response.body()?.string() ?: ""
                if (respStr.length > 0) {
                    // Reads the target type from the first type argument of the callback's first
                    // generic interface, or of its generic superclass when it has none. If that is
                    // not a ParameterizedType, the cast throws and the catch below reports code
                    // 200 with the exception message.
                    val tokenType = if (callback != null) {
                        if (callback.javaClass.genericInterfaces.isEmpty()) {
                            val type = callback.javaClass.genericSuperclass as ParameterizedType
                            type.actualTypeArguments[0]
                        } else {
                            val type = callback.javaClass.genericInterfaces[0] as ParameterizedType
                            type.actualTypeArguments[0]
                        }
                    } else {
                        Result::class.java
                    }

                    val data = Gson().fromJson<T>(respStr, tokenType)
                    val err = data.error

                    // A missing error object counts as success: result 0 with an empty message.
                    val result = err?.result ?: 0
                    val msg = err?.errmsg ?: ""
                    finalCallback(result, msg, data, callback)
                } else {
                    // An empty 200 body is reported as -1.
                    finalCallback(-1, "empty response", null, callback)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                finalCallback(code, e.message ?: "", null, callback)
            }
        } else {
            finalCallback(code, response.body()?.string() ?: "", null, callback)
        }
    }

    /**
     * Posts the result to the main thread; with a null callback the result is dropped.
     */
    private fun <T : Result> finalCallback(code: Int, msg: String, data: T?, callback: INetCallback<T>?) {
        if (null != callback) {
            mainHandler.post {
                callback.onResult(code, msg, data)
            }
        }
    }

    /**
     * These settings hold defaults until init reads them from config.
     */
    private var retrySwitch = false
    private var hostUrl = RELEASE_HOST
    var envName = "ENV.RELEASE"
    var env = ENV_RELEASE
        private set

    /**
     * All callbacks and retry timers run on the main looper, whichever OkHttp thread completes the
     * call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var retryTimes = DEFAULT_RETRY_COUNT
    private var retryBaseDelay = DEFAULT_RETRY_BASE_DELAY

    companion object {
        const val TAG = "CoreNet"
        const val DEFAULT_RETRY_COUNT = 3
        const val DEFAULT_RETRY_BASE_DELAY: Long = 8000

        const val RELEASE_HOST = "https://api.corenet.example"
        const val EXPERIENCE_HOST = "https://sapi.corenet.example"
        const val BETA_HOST = "https://papi.corenet.example"
        const val DEV_HOST = "https://tapi.corenet.example"
        const val ENV_DEV = 0
        const val ENV_BETA = 1
        const val ENV_RELEASE = 2

        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null

        private var cronetType = CronetType.NONE

        /**
         * The instance lives in a nested object, so it is created on the first getInstance call
         * under JVM class initialisation.
         */
        @JvmStatic
        fun getInstance(): CoreNet = Instance.instance

        fun setContext(context: Context) {
            this.context = context
        }

        fun isEnableCronet():Boolean {
            return PBConfigMgr.getInstance().optBool("proto_quic", false)
        }

        fun isEnableTquic():Boolean {
            return PBConfigMgr.getInstance().optBool("tquic", false)
        }
    }

    private object Instance {
        val instance = CoreNet()
    }

    enum class CronetType {
        NONE, PS, FALLBACK
    }

    /**
     * Copies the request and adds user, device and app headers before passing it on. The two flag
     * headers set by post stay on the request.
     */
    class CommonParamIntercept : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            //需要在请求头上，添加公共参数的网络请求，都是在该方法内添加的
            val builder = chain.request().newBuilder()
            val userMgr = UserMgr.getInstance()

            builder.addHeader("openid", userMgr.rawOpenId)
            builder.addHeader("uid", userMgr.uid)
            builder.addHeader("ticket", userMgr.ticket)
            builder.addHeader("lang", userMgr.lang)
            builder.addHeader("region", userMgr.region)
            builder.addHeader("ipregion", userMgr.ipRegion)
            builder.addHeader("loc", userMgr.loc)
            builder.addHeader("partition", userMgr.partition)
            builder.addHeader("pkgName", MeemoUtil.packageName)

            var cpu_arc = ""
            // subpackageApiFormat takes precedence. If the arch name is X and appVersion is V, the
            // result is V_X when it is true, V_X_sep_so when only separateAarSoApi is true, and
            // plain V otherwise, as on GET requests.
            if(chain.request().header("subpackageApiFormat") == "true")
                cpu_arc = "_" + MeemoUtil.getFullArchName()
            else if(chain.request().header("separateAarSoApi") == "true")
                cpu_arc = "_" + MeemoUtil.getFullArchName() + "_sep_so"

            // The cpu_arc header always carries the bare arch name, whatever the suffix is.
            builder.addHeader("cpu_arc", MeemoUtil.getFullArchName())
            builder.addHeader("appversion" , UserMgr.getInstance().appVersion + cpu_arc)
            builder.addHeader("appid", "103")
            builder.addHeader("os", "0")
            builder.addHeader("requesttime", System.currentTimeMillis().toString())
            builder.addHeader("patch_version", MeemoUtil.getSafeHttpHeader(userMgr.gamePatchVer))
            builder.addHeader("account_type", MeemoUtil.getSafeHttpHeader(userMgr.accountType))
            builder.addHeader("brand", MeemoUtil.getSafeHttpHeader(Build.BRAND))
            builder.addHeader("model", MeemoUtil.getSafeHttpHeader(PrivacyUtils.getModel()))
            builder.addHeader("sysLang", MeemoUtil.getSafeHttpHeader(Locale.getDefault().language))
            builder.addHeader("os_version", MeemoUtil.getSafeHttpHeader(Build.VERSION.SDK_INT.toString()))
            builder.addHeader("widget", MeemoUtil.getSafeHttpHeader(UserMgr.getInstance().widgetType.toString()))
            builder.addHeader("game_version_code", MeemoUtil.getSafeHttpHeader(MeemoUtil.getAppVerinfoForNonContext().toString()))
            builder.addHeader("areaid", userMgr.areaid)

            return chain.proceed(builder.build())
        }

    }

    /**
     * Re-creates POST JSON bodies as byte-array bodies with the same content type by writing them
     * into a buffer.
     */
    class JsonBodyIntercept : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var req = chain.request()
            val isPost = req.method() == "POST"
            val body = req.body()

            if (isPost && body != null) {
                // Bodies of 2 bytes or less, such as the empty body or {}, are passed through
                // unchanged. An unknown length of -1 is also skipped.
                if (body.contentLength() > 2) {  // rebuild JSON bodies from their buffered bytes
                    val type = body.contentType()

                    // Matches the application/json;charset=utf-8 type that post sets, whose
                    // subtype is json.
                    if (type?.subtype() == "json") {
                        val buf = Buffer()
                        body.writeTo(buf)

                        req = req.newBuilder().post(RequestBody.create(body.contentType(), buf.readByteArray())).build()
                    }
                }
            }

            return chain.proceed(req)
        }
    }
}
