/*
 * Declares the loader screen's roles: the view toggles loading and error states, navigation opens
 * a loaded article, and the presenter handles retry.
 */
package com.evdarix.mlks.module.feed.articleLoader

import com.evdarix.mlks.module.abstracts.BaseContract

interface ArticleLoaderContract {

    interface Navigation : BaseContract.Navigation {
        fun goToArticle(articleId: String)
    }

    interface View : BaseContract.View {
        fun showLoading()
        fun hideLoading()
        fun showErrorMessage(messageResId: Int, withRetryButton: Boolean = true)
        fun hideError()
    }

    interface Presenter : BaseContract.Presenter {

        fun onRetryClicked()

    }

}
