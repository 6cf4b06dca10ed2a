/*
 * Looks up one article in Realm by its mid or title field, returning an unmanaged copy or null.
 * Each call opens and closes its own Realm, so the result is copied out first, because managed
 * objects become invalid once their Realm closes.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import io.realm.kotlin.where

open class KCArticlesStore : IArticlesStore {
    override fun getArticleFromId(id: String): KCFeedArticle? {
        val realm = Utils.getRealmInstance()
        val result = realm.where<KCFeedArticle>().equalTo("mid", id).findFirst()
        val article = if (result != null) {
            realm.copyFromRealm(result)
        } else null
        realm.close()
        return article
    }

    override fun getArticleFromTitle(title: String): KCFeedArticle? {
        val realm = Utils.getRealmInstance()
        val result =
            realm.where<KCFeedArticle>().equalTo("title", title).findFirst()
        val article = if (result != null) {
            realm.copyFromRealm(result)
        } else null
        realm.close()
        return article
    }
}
