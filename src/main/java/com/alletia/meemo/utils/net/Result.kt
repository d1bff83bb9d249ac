/*
 * Open base for reply types, holding an optional Err, null unless set.
 */
package com.alletia.meemo.utils.net

import androidx.annotation.Keep

@Keep
open class Result {
    var error: Err? = null
}
