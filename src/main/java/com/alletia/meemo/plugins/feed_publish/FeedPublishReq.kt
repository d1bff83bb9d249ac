/*
 * Gson-mapped body of a feed publish request; @Keep stops shrinking from removing the class and
 * its fields, so serialization still finds them.
 */
package com.alletia.meemo.plugins.feed_publish

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
class FeedPublishReq {
    var clubId: Int = 0
    /**
     * Read and written under the JSON key data; the payload stays a raw string here, not a parsed
     * VideoDataObj.
     */
    @SerializedName("data")
    var videoDataObj: String = ""

    var itemId: Int = 0
    var modId: Int = 0
    var labelId: MutableList<String> = ArrayList()
    var onlyFriend: Boolean = false
    var openId: String = ""
    var showItemOwned: Boolean = false
    var isModAuthorSelfReco: Boolean = false
    var source: Int = 0
    var subType: Int = 0
    /**
     * These three fields default to null, while labelId and syncSource start as empty lists.
     */
    var topicCtx: List<TopicCtxReq>? = null
    var atUsers: List<AtUser>? = null

    var type: Int = 0
    var zoneId: Int = 0
    var zoneToPublic: Boolean = false
    var voteCtx: VoteCtx? = null
    var syncSource: MutableList<Int> = ArrayList()
    var cardId: String = ""
    var coid: String = ""
    var heroId: String = ""

    override fun toString(): String {
        // The debug text starts with FeedRequestBody, not with the class name.
        return "FeedRequestBody(clubId=$clubId, videoDataObj='$videoDataObj', itemId=$itemId,modId=$modId,labelId=$labelId, onlyFriend=$onlyFriend, openId='$openId', showItemOwned=$showItemOwned, isModAuthorSelfReco=$isModAuthorSelfReco, source=$source, subType=$subType, topicCtx=$topicCtx, atUsers = $atUsers，type=$type, zoneId=$zoneId, zoneToPublic=$zoneToPublic,voteCtx=$voteCtx, syncSource=$syncSource, cardId=$cardId, coid=$coid, heroId=$heroId)"
    }

}
