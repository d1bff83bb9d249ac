package com.alletia.meemo.utils.net

import androidx.annotation.Keep

/**
 * @Description: 常量
 */
@Keep
object Const {
    /**
     * The fallback applies only when the literal is empty, so the first value is always used here.
     */
    val VERSION = "2.3.0.34-lolm".ifEmpty { "2.15.0.801" }//版本
    val REVISION = "737e73e3".ifEmpty { "8bd1d573" }//commit hashcode
}
