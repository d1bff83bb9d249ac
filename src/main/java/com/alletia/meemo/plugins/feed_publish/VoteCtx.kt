/*
 * Vote added to a request: a title plus its options, both empty by default.
 */
package com.alletia.meemo.plugins.feed_publish

import androidx.annotation.Keep

@Keep
class VoteCtx {
    var title: String = ""
    var options: List<VoteOption> = ArrayList()
    override fun toString(): String {
        return "VoteCtx(title=$title, options=$options)"
    }
}
