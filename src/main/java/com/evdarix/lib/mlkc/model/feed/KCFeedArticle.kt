/*
 * Stores one article as a Realm object. It holds text fields, a publication date, page and
 * position values, access flags, raw source fields, content with its type, and a link to its
 * parent feed.
 */
package com.evdarix.lib.mlkc.model.feed

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date
import java.util.UUID

open class KCFeedArticle : RealmObject() {
    @PrimaryKey
    @Required
    var mid: String = ""

    var title: String? = null
    var abs: String? = null
    var author: String? = null
    var publicationDate: Date? = null
    var page: Int = 0
    var position: Int = 0
    var disabled: Boolean = false
    var isFree: Boolean = true

    var rawContentUrl: String? = null
    var rawImageUrl: String? = null
    var rawImageLegend: String? = null
    var rawUserInfo: String? = null

    var contentType: String? = null
    var content: String? = null

    /**
     * parent object
     */
    var feed: KCFeed? = null

    init {
        mid = UUID.randomUUID().toString()
        isFree = true
    }
}
