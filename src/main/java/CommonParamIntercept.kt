/*
 * Adds a fixed set of common headers to every outgoing OkHttp request and passes it on. It copies
 * the request, then adds user and session values read from the UserMgr singleton. It also adds app
 * and device details from MeemoUtil, Build, PrivacyUtils and the default Locale.
 */
import android.os.Build
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.UserMgr
import com.tencent.lolm.PrivacyUtils
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

class CommonParamIntercept : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        // The builder starts as a copy of the original request, and addHeader appends rather than
        // replaces, so a header the caller already set is sent twice.
        val builder = oldRequest.newBuilder()
        UserMgr.getInstance().apply {
            builder.addHeader("openid", openId)
            builder.addHeader("uid", uid)
            builder.addHeader("ticket", ticket)
            builder.addHeader("lang", lang)
            builder.addHeader("region", region)
            builder.addHeader("ipregion", ipRegion)
            builder.addHeader("loc", loc)
            builder.addHeader("partition", partition)
            builder.addHeader("pkgName", MeemoUtil.packageName)
            // Architecture suffix for the app version, chosen by request headers
            val suffix = when {
                // The first match wins: if both marker headers are "true", only the CPU suffix is
                // used, so appVersion "1.2" becomes "1.2_" plus getCpuArc().
                oldRequest.header("subpackageApiFormat") == "true" -> "_${MeemoUtil.getCpuArc()}"
                oldRequest.header("separateAarSoApi") == "true" -> "_${MeemoUtil.getFullArchName()}_sep_so"
                else -> ""
            }
            builder.addHeader("appversion", """${UserMgr.getInstance().appVersion}$suffix""")
            builder.addHeader("appid", "103")
            builder.addHeader("os", "0")
            // This is the epoch time in milliseconds, read when the request is intercepted.
            builder.addHeader("requesttime", "${System.currentTimeMillis()}")
            builder.addHeader("patch_version", gamePatchVer)
            builder.addHeader("account_type", accountType)
            builder.addHeader("brand", Build.BRAND)
            builder.addHeader("model", PrivacyUtils.getModel())
            builder.addHeader("sysLang", Locale.getDefault().language)
            builder.addHeader("os_version", Build.VERSION.SDK_INT.toString())
            builder.addHeader("widget", UserMgr.getInstance().widgetType.toString())
            builder.addHeader("game_version_code", MeemoUtil.getAppVerinfoForNonContext().toString())
        }

        // The rebuilt request goes down the chain, and the response comes back unchanged.
        return chain.proceed(builder.build())
    }
}
