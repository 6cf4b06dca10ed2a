/*
 * Stores a feed as a Realm object holding its title, position, access flags, raw source fields and
 * list of articles.
 */
package com.evdarix.lib.mlkc.model.feed

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.UUID

open class KCFeed : RealmObject() {
    /**
     * This key is required and must be unique. Init replaces the empty default with a random UUID,
     * so each new instance gets its own id unless one is assigned afterwards.
     */
    @PrimaryKey
    @Required
    var mid: String = ""

    var title: String? = null
    var position: Int = 0
    var disabled: Boolean = false
    var isFree: Boolean = true
    var rawContentUrl: String? = null
    var rawUserInfo: String? = null

    /**
     * Each KCFeedArticle also has its own feed link. Changing this list does not update that link.
     */
    var articles: RealmList<KCFeedArticle>? = null

    init {
        mid = UUID.randomUUID().toString()
        isFree = true
    }
}
