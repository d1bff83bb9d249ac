/*
 * Request payload carrying an openid plus integer option and switch values.
 */
package com.alletia.meemo.utils.net.req

import androidx.annotation.Keep

@Keep
class LiveSetOptionReq {

    var openid = ""
    var option = 0
    var switch = 0
}
