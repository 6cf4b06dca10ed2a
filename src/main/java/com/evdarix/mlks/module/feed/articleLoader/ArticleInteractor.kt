/*
 * Thin layer for the loader screen: loadArticle hands the id to the articles manager and returns
 * its Maybe unchanged.
 */
package com.evdarix.mlks.module.feed.articleLoader

import com.evdarix.lib.mlkc.dependencies.managers.IArticlesManager
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import io.reactivex.Maybe

class ArticleInteractor(
        val articlesManager: IArticlesManager
) {

    fun loadArticle(articleId: String): Maybe<KCFeedArticle> {
        return articlesManager.getArticleFromId(articleId)
    }

}
