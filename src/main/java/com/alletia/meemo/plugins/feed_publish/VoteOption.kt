/*
 * One vote choice, held as its desc text.
 */
package com.alletia.meemo.plugins.feed_publish

import androidx.annotation.Keep

@Keep
class VoteOption{
    var desc:String=""
    override fun toString(): String {
        return "VoteOption(desc=$desc)"
    }
}
