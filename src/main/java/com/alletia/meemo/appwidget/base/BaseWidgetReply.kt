/*
 * Holds the reply fields every widget response shares on top of Result: an md5 string, a key-value
 * map and an optional Config.
 */
package com.alletia.meemo.appwidget.base

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.friend.Config
import com.alletia.meemo.utils.net.Result

@Keep
open class BaseWidgetReply : Result() {
    var md5: String = ""
    var kv: Map<String, String> = emptyMap()
    var config: Config? = null
}
