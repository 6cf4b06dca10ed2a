/*
 * Brings the stored KCFeed records into line with a list of sources, matching them by title.
 * syncLocalFeeds runs syncFeeds in one Realm transaction and closes the Realm even if it throws;
 * execute calls it on the RSS worker and turns any exception into failure. Each source is created
 * or updated, enabled and given its index as position, and stored feeds whose title is not in the
 * list are disabled.
 */
package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.FeedSource
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import io.realm.Realm

class KCRSSLocalFeedsOperation
/**
 * Synchronize local feeds with provided list of remote feeds (url + title)
 *
 * @param feeds as list of feed source
 */
(ctx: KCContext, val feeds: Array<FeedSource>) : KCBaseOperation<KCRSSLocalFeedsOperation, KCRSSLocalFeedsOperation.Companion.Response>(ctx, Worker.RSS) {

    companion object {
        class Response

        /**
         * Synchronizes the local feeds with the given sources on the calling thread.
         */
        fun syncLocalFeeds(feeds: Array<FeedSource>) {
            val realm = Utils.getRealmInstance()
            try {
                realm.executeTransaction { transactionRealm -> syncFeeds(realm, feeds, transactionRealm) }
            } finally {
                realm.close()
            }
        }
    }

    override fun execute() {
        try {
            // Any exception from the sync ends the operation with failure and no message, and
            // success is not triggered.
            syncLocalFeeds(feeds)
        } catch (e: Exception) {
            triggerFailure()
            return
        }

        triggerSuccess(Response())
    }

    override fun finish() {

    }
}

private fun syncFeeds(realm: Realm, feeds: Array<FeedSource>, transactionRealm: Realm) {
    val localFeeds = realm.where(KCFeed::class.java).findAll()

    val currentFeedList = ArrayList<String>()

    // Position follows list order: sources [A, B] get positions 0 and 1.
    var position = 0
    feeds.forEach { source ->
        currentFeedList.add(source.title)

        // Matching is by title only, so a source whose URL changed under the same title updates
        // the existing feed's rawContentUrl.
        val existingItems = realm.where(KCFeed::class.java).equalTo("title", source.title).findFirst()

        if (existingItems == null) {
            val feedItem = KCRealm.createWithObjectId<KCFeed>(realm, KCFeed::class.java)
            feedItem.disabled = false
            feedItem.position = position
            feedItem.rawContentUrl = source.url
            feedItem.title = source.title
        } else {
            existingItems.disabled = false
            existingItems.position = position
            existingItems.rawContentUrl = source.url
        }

        position++
    }

    // Feeds whose titles are missing from the sources are disabled, not deleted: with stored A and
    // C and sources [A, B], A stays at position 0, B is created at position 1 and C is disabled.
    localFeeds.forEach { feed ->
        feed.disabled = !currentFeedList.contains(feed.title)
    }
}
