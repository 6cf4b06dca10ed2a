/*
 * Reads feeds from Realm, either all of them (optionally sorted by position and limited to
 * non-disabled ones) or one by mid, as unmanaged copies. Each call opens its own Realm and closes
 * it only after copying, because managed results are invalid once it closes.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.utilities.Utils
import io.realm.Sort
import io.realm.kotlin.where

open class KCFeedsStore : IFeedsStore {
    override fun getAllFeeds(sorted: Boolean, enabledOnly: Boolean): List<KCFeed> {
        val realm = Utils.getRealmInstance()
        val result = realm.where<KCFeed>().apply {
            // apply changes the one query builder, so the sort and the filter combine; with both
            // off, every feed comes back in Realm's own order.
            if (sorted) this.sort("position", Sort.ASCENDING)
            if (enabledOnly) this.equalTo("disabled", false)
        }.findAll()
        val feed = if (result != null) {
            realm.copyFromRealm(result)
        } else emptyList()
        realm.close()
        return feed
    }

    override fun getFeedFromId(id: String): KCFeed? {
        val realm = Utils.getRealmInstance()
        val result = realm.where<KCFeed>().equalTo("mid", id).findFirst()
        val feed = if (result != null) {
            realm.copyFromRealm(result)
        } else null
        realm.close()
        return feed
    }
}
