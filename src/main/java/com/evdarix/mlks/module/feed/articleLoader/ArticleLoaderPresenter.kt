/*
 * Loads one article by id on the io scheduler and handles each outcome of the Maybe on the main
 * thread. An item navigates to the article, an error shows a message with retry, and an empty
 * result shows a not-found message without retry. loadDisposable is the single running load: view
 * start and retry begin one, and view stop cancels it, so the next start reloads.
 */
package com.evdarix.mlks.module.feed.articleLoader

import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.module.abstracts.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ArticleLoaderPresenter(
        view: ArticleLoaderContract.View,
        val navigation: ArticleLoaderContract.Navigation,
        val articleInteractor: ArticleInteractor,
        private val articleId: String
) : BasePresenter<ArticleLoaderContract.View>(view), ArticleLoaderContract.Presenter {

    private var loadDisposable: Disposable? = null

    //--- INTERNAL

    private fun loadArticle(articleId: String) {
        // Do not start another load while one is running
        if (loadDisposable != null && !loadDisposable!!.isDisposed) return

        loadDisposable = articleInteractor.loadArticle(articleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    mView.hideError()
                    mView.showLoading()
                }
                .doOnTerminate { mView.hideLoading() }
                .subscribe({ article ->
                    navigation.goToArticle(article.mid)
                }, { e ->
                    Log.e(TAG, "loadArticle: onError: ${e.message}")
                    mView.showErrorMessage(messageResId = R.string.article_loading_error_unknown_message)
                }, {
                    Log.e(TAG, "loadArticle: article not found")
                    mView.showErrorMessage(messageResId = R.string.article_loading_error_not_found_message, withRetryButton = false)
                })
    }

    private fun cancelLoad() {
        loadDisposable?.dispose()
        loadDisposable = null
    }

    //--- PRESENTER OVERRIDES

    override fun onViewCreated() {
        super.onViewCreated()
        mView.hideError()
        mView.hideLoading()
        // onViewStarted follows and calls loadArticle again; the guard skips that call while this
        // load is still running.
        loadArticle(articleId)
    }

    override fun onViewStarted() {
        super.onViewStarted()
        loadArticle(articleId)
    }

    override fun onViewStopped() {
        super.onViewStopped()
        // Disposing drops the pending callbacks, and the next onViewStarted starts a fresh load.
        cancelLoad()
    }

    override fun onRetryClicked() {
        loadArticle(articleId)
    }

}
