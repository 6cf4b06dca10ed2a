/*
 * Placeholder screen shown while one article is fetched by id. It shows a spinner or an error
 * message with an optional retry button, and it serves as both the View and the Navigation of its
 * presenter. onViewCreated builds the interactor and presenter from the application's
 * dependencies, binds the views, and then calls the presenter's onViewCreated. Later lifecycle
 * callbacks are forwarded to the presenter. On success the presenter calls goToArticle, which
 * passes the id to the root activity.
 */
package com.evdarix.mlks.module.feed.articleLoader

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.module.base.KSFragment

class ArticleLoaderFragment : KSFragment(), ArticleLoaderContract.View, ArticleLoaderContract.Navigation {

    companion object {
        private const val KEY_ARTICLE_MID = "ARTICLE_MID"

        fun newInstance(articleId: String): ArticleLoaderFragment {
            val fragment = ArticleLoaderFragment()
            val args = Bundle()
            args.putString(KEY_ARTICLE_MID, articleId)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mProgressBar: ProgressBar
    private lateinit var mErrorMessage: TextView
    private lateinit var mErrorButton: Button

    /**
     * Assigned in onViewCreated, which runs before onStart, so the forwarded lifecycle calls find
     * it set.
     */
    lateinit var mPresenter: ArticleLoaderContract.Presenter

    //--- FRAGMENT OVERRIDES

    override fun getTitle(ctx: Context): String? {
        return ctx.getString(R.string.article_loading_title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View? {
        return inflater.inflate(R.layout.article_loader_fragment, container, false)
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dependencies = (rootActivity.application as KSApplication).dependencies
        // Both !! fail at once with a NullPointerException when the argument or the
        // articlesManager is missing.
        val articleId = requireArguments().getString(KEY_ARTICLE_MID)!!

        val interactor = ArticleInteractor(dependencies.articlesManager!!)
        // The fragment is passed twice, once as view and once as navigation.
        mPresenter = ArticleLoaderPresenter(this, this, interactor, articleId)

        // Views are bound before mPresenter.onViewCreated, because that call at once calls
        // hideError and hideLoading, which use these fields.
        mProgressBar = view.findViewById(R.id.article_loading_progress_bar)

        mErrorMessage = view.findViewById(R.id.article_loading_error_message_text_view)
        mErrorButton = view.findViewById(R.id.article_loading_error_message_button)
        // Retry goes to the presenter, which ignores it while a load is still running.
        mErrorButton.setOnClickListener { mPresenter.onRetryClicked() }

        mPresenter.onViewCreated()
    }

    override fun onStart() {
        super.onStart()
        mPresenter.onViewStarted()
    }

    override fun onResume() {
        super.onResume()
        mPresenter.onViewResumed()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.onViewPaused()
    }

    override fun onStop() {
        super.onStop()
        mPresenter.onViewStopped()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPresenter.onViewDestroyed()
    }

    //--- VIEW OVERRIDES

    override fun showLoading() {
        mProgressBar.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        mProgressBar.visibility = View.GONE
    }

    override fun hideError() {
        mErrorMessage.visibility = View.GONE
        mErrorButton.visibility = View.GONE
    }

    override fun showErrorMessage(messageResId: Int, withRetryButton: Boolean) {
        mErrorMessage.setText(messageResId)
        mErrorMessage.visibility = View.VISIBLE
        // The presenter passes false for the not-found case, so only the unknown-error message
        // offers retry.
        mErrorButton.visibility = if (withRetryButton) View.VISIBLE else View.GONE
    }

    override fun goToArticle(articleId: String) {
        rootActivity.goToArticle(false, articleId)
    }

}
