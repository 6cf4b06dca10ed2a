/*
 * Feed lookups by id or as a list; getAllFeeds defaults to sorted=true, enabledOnly=false.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeed

interface IFeedsStore {
    fun getAllFeeds(sorted: Boolean = true, enabledOnly: Boolean = false): List<KCFeed>
    fun getFeedFromId(id: String): KCFeed?
}
