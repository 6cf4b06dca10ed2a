/*
 * Nothing runs until the Maybe is subscribed. Then the sync, the reload and the store check run in
 * turn on the subscribing thread. takeIf yields null when the store still lacks the article, and
 * fromCallable turns that null into an empty Maybe instead of an error.
 */
package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.dependencies.stores.IArticlesStore
import com.evdarix.lib.mlkc.model.FeedSource
import com.evdarix.lib.mlkc.operations.standard.KCRSSFeedArticlesOperation
import com.evdarix.lib.mlkc.operations.standard.KCRSSLocalFeedsOperation

import io.reactivex.Maybe

/**
 * Articles come from the feeds stored in Realm: an article the store does not hold yet is looked
 * for by loading the feeds again, after syncing them with the configured sources (none when RSS is
 * off), and is not found when none of them holds it.
 */
class KCLocalArticlesManager(articleStore: IArticlesStore, val feedSources: () -> Array<FeedSource>?) : KCArticlesManager(articleStore) {
	override fun loadArticle(articleId: String): Maybe<String> = Maybe.fromCallable<String> {
		feedSources()?.let { KCRSSLocalFeedsOperation.syncLocalFeeds(it) }
		KCRSSFeedArticlesOperation.loadFeedArticles()
		articleId.takeIf { articleStore.getArticleFromId(it) != null }
	}
}
