/*
 * Runs an endless refresh loop that invalidates and reloads content held by KCContext, then
 * refreshes rights and the member together. Each pass invalidates content only when RefreshState
 * allows it and the device is connected, then merges the two repository refreshes. Errors are
 * logged and dropped, and the loop resubscribes 5 seconds after each pass ends. start() must run
 * before stop(), which disposes the loop. The class also registers as KCContext's refresh
 * listener, which routes invalidation requests to the member and rights repositories.
 */
package com.evdarix.dependencyinjection.repository.refresh

import android.content.SharedPreferences

import com.evdarix.dependencyinjection.manager.KcTitleManager
import com.evdarix.dependencyinjection.manager.KcVersionManager
import com.evdarix.lib.mlkc.config.RefreshConfiguration
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.Date
import java.util.concurrent.TimeUnit

class RefreshRepository(
        val memberRepository: IMemberRepository,
        val rightRepository: IRightsRepository,
        val kcContext: KCContext,
        val refreshConfiguration: RefreshConfiguration,
        val sharedPreferences: SharedPreferences
) : RefreshState(), KCContext.InvalidateContentListener {

    /**
     * Set only by start(). Calling stop() before start() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var refreshFlowable: Disposable
    val TAG = RefreshRepository::class.java.name

    init {
        // Lets kcContext call invalidateMainMember and invalidateRights on this instance.
        kcContext.refreshListener = this
    }

    override fun invalidateMainMember() {
        // Subscribes immediately. Success calls an empty hook, and failure only prints the stack
        // trace.
        memberRepository
                .invalidate()
                .subscribe(
                        { onMainMemberInvalidated() },
                        { e -> printMainMemberError(e) }
                )
    }

    override fun invalidateRights() {
        rightRepository
                .invalidate()
                .subscribe(
                        { onRightsInvalidated() },
                        { e -> printRightsError(e) }
                )
    }

    private fun onMainMemberInvalidated() {

    }

    private fun onRightsInvalidated() {

    }

    fun start() {
        // Errors are logged and swallowed so the refresh loop keeps repeating
        refreshFlowable = startRefreshOperation()
                .doOnError { e -> logRefreshError(e) }
                .onErrorComplete()
                .repeatWhen { completed -> delayRetry(completed) }
                .subscribe(
                        { logRefreshCompleted() },
                        { e -> logRefreshSubscribeError(e) }
                )
    }

    fun stop() {
        refreshFlowable.dispose()
    }

    private fun startRefreshOperation(): Completable {
        // defer rebuilds the pass on every repeat. Without it, refreshContents would run only
        // once, inside start().
        return Completable.defer {
            refreshContents()
            // Both refreshes run concurrently, and the merge completes only when both have
            // completed. An error from either ends the pass.
            Completable.merge(listOf(
                    rightRepository.refreshRights(),
                    memberRepository.refreshMember()
            ))
        }
    }

    private fun refreshContents() {
        // Passes repeat about every 5 seconds, but canRefresh requires that no tracked refresh is
        // running and that more than refreshInterval (300000 ms) has passed. For example, after a
        // content refresh at time 0, later passes skip this block until just over 5 minutes have
        // elapsed.
        if (canRefresh() && Utils.isConnected(kcContext.androidContext)) {
            kcContext.invalidateCatalog()
            kcContext.invalidateCategories()
            kcContext.invalidateTerms()
            if (refreshConfiguration.carouselUrl != null) {
                kcContext.invalidateCarousels()
            }
            if (refreshConfiguration.consumableEnabled) {
                kcContext.invalidateConsumables()
            }
            if (refreshConfiguration.salesEnabled) {
                kcContext.invalidateSales()
            }
            refreshConfiguration.tagCmsUrl?.let {
                // Tags need a non-empty URL, whereas carousels need only a non-null one.
                if (it.isNotEmpty()) kcContext.invalidateTags()
            }

            // Called after every invalidate call above.
            kcContext.refreshInvalidatedContents()

            if (refreshConfiguration.lazyLoadingEnabled) {
                // A single dummy item moves the title loop onto the background handler's looper
                // thread. The subscription is not kept.
                Flowable
                        .just(Any())
                        .observeOn(AndroidSchedulers.from(kcContext.backgroundHandler.looper))
                        .subscribe { _ ->
                            val titles = KcTitleManager.getTitlesForAutoDownload(kcContext, refreshConfiguration.shouldShowAutoDownloadLastIssueTitlePicker)
                            for (title in titles) {
                                // Titles with no stored version are skipped.
                                val properties = KcVersionManager.getUserVersion(sharedPreferences, title) ?: continue

                                val fetching = KCVersion.getFetchingstate(kcContext, properties)
                                // A title whose fetch is still running is skipped, so its fetch is
                                // not started twice.
                                if (fetching.value == KCVersion.FetchingState.FETCHING.value) continue

                                val lastFetchTime = KCVersion.getLastFetchTime(kcContext, properties)
                                val currentDate = Date().time
                                // Both values are compared in milliseconds. A title fetched 2
                                // minutes ago gives 120000 < 300000 and is skipped, while one
                                // fetched 6 minutes ago is fetched again.
                                if (currentDate - lastFetchTime < refreshInterval) continue

                                KCVersion.fetchIssues(kcContext, properties)
                            }
                        }
            }

            // Runs synchronously on the refresh thread, only if configured.
            refreshConfiguration.rssToExecuteOnRSSDisplay?.run()

            // Set even while the lazy fetch may still be queued on the background thread. This is
            // the date that canRefresh reads on later passes.
            updateLastRefresh()
        }
    }

    private fun printMainMemberError(e: Throwable?) {
        e?.printStackTrace()
    }

    private fun printRightsError(e: Throwable?) {
        e?.printStackTrace()
    }

    private fun logRefreshError(e: Throwable) {
        Log.e(TAG, "refreshFlowable: error: $e")
    }

    private fun logRefreshCompleted() {
        Log.e(TAG,"refreshFlowable: subscribe completed (should never happen)")
    }

    private fun logRefreshSubscribeError(e: Throwable) {
        Log.e(TAG,"refreshFlowable: subscribe error (should never happen) with ${e.message}")
    }

    /**
     * Delays each completion signal by 5 seconds before repeatWhen resubscribes. Flowable.delay
     * uses the computation scheduler by default.
     */
    private fun delayRetry(completed: Flowable<Any>) =
            completed
                    .delay(5, TimeUnit.SECONDS)
}
