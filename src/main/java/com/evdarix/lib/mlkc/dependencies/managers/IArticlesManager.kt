/*
 * Looks up feed articles by id, asynchronously through Maybe, or by title, synchronously with a
 * nullable result.
 */
package com.evdarix.lib.mlkc.dependencies.managers

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import io.reactivex.Maybe

interface IArticlesManager : IManager {
    fun loadArticle(articleId: String): Maybe<String>
    fun getArticleFromId(id: String): Maybe<KCFeedArticle>
    fun getArticleFromTitle(title: String): KCFeedArticle?
}
