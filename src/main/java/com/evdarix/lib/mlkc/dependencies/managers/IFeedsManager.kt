/*
 * Reads feeds asynchronously: all feeds as one Single, sorted and including disabled ones by
 * default, or one by id.
 */
package com.evdarix.lib.mlkc.dependencies.managers

import com.evdarix.lib.mlkc.model.feed.KCFeed
import io.reactivex.Maybe
import io.reactivex.Single

interface IFeedsManager : IManager {

    fun getAllFeeds(
        sorted: Boolean = true,
        enabledOnly: Boolean = false
    ): Single<List<KCFeed>>

    fun getFeedFromId(id: String): Maybe<KCFeed>
}
