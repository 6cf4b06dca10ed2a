package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.dependencies.stores.IArticlesStore
import com.evdarix.lib.mlkc.operations.standard.KCRSSFeedArticlesOperation

import io.reactivex.Maybe

/**
 * Articles come from the feeds stored in Realm: an article the store does not hold yet is looked
 * for by loading the feeds again, and is not found when none of them holds it.
 */
class KCLocalArticlesManager(articleStore: IArticlesStore) : KCArticlesManager(articleStore) {
	override fun loadArticle(articleId: String): Maybe<String> = Maybe.fromCallable<String> {
		KCRSSFeedArticlesOperation.loadFeedArticles()
		articleId.takeIf { articleStore.getArticleFromId(it) != null }
	}
}
