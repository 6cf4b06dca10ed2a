/*
 * Wraps feed store reads in Rx types: a Single for the whole list and a Maybe per id that
 * completes empty when the store has no such id.
 */
package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.dependencies.stores.IFeedsStore
import com.evdarix.lib.mlkc.model.feed.KCFeed

import io.reactivex.Maybe
import io.reactivex.Single

open class KCFeedsManager (val feedsStore: IFeedsStore) : IFeedsManager {
	override fun getAllFeeds(sorted: Boolean, enabledOnly: Boolean): Single<List<KCFeed>> {
		// Unlike getFeedFromId, the store is read as soon as this method is called, not on
		// subscription.
		return Single.just(feedsStore.getAllFeeds(sorted, enabledOnly))
	}

	override fun getFeedFromId(id: String): Maybe<KCFeed> {
		return Maybe.defer { getFeedFromIdOrEmpty(id) }
	}

	private fun getFeedFromIdOrEmpty(id: String): Maybe<KCFeed> {
		return feedsStore.getFeedFromId(id)?.let { Maybe.just(it) } ?: Maybe.empty()
	}
}
