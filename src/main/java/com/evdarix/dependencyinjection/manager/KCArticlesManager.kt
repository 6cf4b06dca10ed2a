/*
 * Returns articles by id from the store; on a miss it calls loadArticle, takes the id that call
 * emits and reads the store again. Title lookups go straight to the store.
 */
package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.dependencies.managers.IArticlesManager
import com.evdarix.lib.mlkc.dependencies.stores.IArticlesStore
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

import io.reactivex.Maybe

abstract class KCArticlesManager (val articleStore: IArticlesStore) : IArticlesManager {
	override fun getArticleFromId(id: String): Maybe<KCFeedArticle> {
		// defer postpones the store read until subscription, and the result completes empty if the
		// store still lacks the loaded id.
		return Maybe.defer { getArticleFromIdOrLoad(id) }
	}

	override fun getArticleFromTitle(title: String): KCFeedArticle? {
		return articleStore.getArticleFromTitle(title)
	}

	private fun getArticleFromIdOrLoad(id: String): Maybe<KCFeedArticle> {
		return articleStore.getArticleFromId(id)?.let { Maybe.just(it) }
            ?: loadArticle(id).flatMap { resolveLoadedArticle(it) }
    }

    private fun resolveLoadedArticle(id: String): Maybe<KCFeedArticle> {
        return articleStore.getArticleFromId(id)?.let { Maybe.just(it) } ?: Maybe.empty()
    }
}
