/*
 * Lookup contract returning one feed article by id or title, or null.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

interface IArticlesStore {
    fun getArticleFromId(id: String): KCFeedArticle?
    fun getArticleFromTitle(title: String): KCFeedArticle?
}
