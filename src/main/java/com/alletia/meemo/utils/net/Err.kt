/*
 * Holds an error code and message, defaulting to 0 and an empty string.
 */
package com.alletia.meemo.utils.net

import androidx.annotation.Keep

@Keep
class Err {
    //错误码
    var result = 0
    //错误信息
    var errmsg = ""
    override fun toString(): String {
        return "Err(errmsg='$errmsg', result=$result)"
    }
}
