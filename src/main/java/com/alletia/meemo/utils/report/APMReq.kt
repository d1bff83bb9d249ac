/*
 * Payload QAPMReport posts: a scene number plus business and common string maps.
 */
package com.alletia.meemo.utils.report

import androidx.annotation.Keep

@Keep
class APMReq {
    var scene = 0
    var param: Map<String, String> = emptyMap()
    var common: Map<String, String> = emptyMap()
}
