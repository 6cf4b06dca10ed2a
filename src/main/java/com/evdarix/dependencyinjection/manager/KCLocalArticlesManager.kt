package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.dependencies.stores.IArticlesStore

import io.reactivex.Maybe

/**
 * Articles come only from the feeds stored in Realm: an article the store does not hold is not
 * found.
 */
class KCLocalArticlesManager(articleStore: IArticlesStore) : KCArticlesManager(articleStore) {
	override fun loadArticle(articleId: String): Maybe<String> = Maybe.empty()
}
