/*
 * Holds a nickname and openid pair, listed in a publish request's atUsers.
 */
package com.alletia.meemo.plugins.feed_publish

import androidx.annotation.Keep

@Keep
class AtUser {
    var nickname: String = ""
    var openid: String = ""

    override fun toString(): String {
        return "AtUser(nickname='$nickname',openid = $openid)"
    }
}
