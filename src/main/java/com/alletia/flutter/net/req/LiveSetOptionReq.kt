/*
 * Plain data holder for an openid, an option and a switch value, kept through code shrinking.
 */
package com.alletia.flutter.net.req

import androidx.annotation.Keep

@Keep
class LiveSetOptionReq {
    var openid: String = ""

    var option: Int = 0

    var switch: Int = 0
}
