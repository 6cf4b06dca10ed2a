/*
 * Tracks whether a refresh is running and when one last succeeded, so that subclasses can throttle
 * work through canRefresh. The safeSubscribe overloads subscribe a Single or Completable on the io
 * scheduler. Each stores the Disposable in disposable, clears it in doFinally, and sets
 * lastRefreshDate on success; the single-argument Completable form sets it on any termination. The
 * overloads that take an emitter forward the outcome to a caller's CompletableEmitter. invalidate
 * disposes running work and clears the date, so the next canRefresh returns true.
 */
package com.evdarix.dependencyinjection.repository.refresh

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Date

abstract class RefreshState {
    var lastRefreshDate: Date? = null
    var disposable: Disposable? = null
    /**
     * 1000 * 60 * 5 = 300000 ms, which is 5 minutes.
     */
    val refreshInterval: Long = 1000 * 60 * 5

    // No refresh running and the last one is older than the interval
    open fun canRefresh(): Boolean = (disposable == null || disposable!!.isDisposed) && (lastRefreshDate == null || Date().time - lastRefreshDate!!.time > refreshInterval)

    fun <T> safeSubscribe(single: Single<T>) {
        // If the work finishes synchronously, doFinally clears disposable before this assignment
        // stores an already disposed Disposable. canRefresh treats a disposed Disposable as not
        // running.
        disposable = single.doFinally { disposable = null }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { _, throwable : Throwable? ->
                    if (throwable != null) throwable.printStackTrace() else lastRefreshDate = Date()
                }
    }

    fun <T> safeSubscribe(single: Single<T>, emitter: CompletableEmitter) {
        disposable = single.doFinally { disposable = null }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { _: T, throwable: Throwable? ->
                    when {
                        throwable != null -> {
                            throwable.printStackTrace()
                            // lastRefreshDate stays unchanged on error, so canRefresh can pass
                            // again as soon as disposable is cleared.
                            emitter.onError(throwable)
                        }
                        else -> {
                            lastRefreshDate = Date()
                            emitter.onComplete()
                        }
                    }
                }
    }

    fun safeSubscribe(completable: Completable, emitter: CompletableEmitter) {
        disposable = completable
                .doFinally { disposable = null }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        {
                            lastRefreshDate = Date()
                            emitter.onComplete()
                        },
                        emitter::onError
                )
    }

    fun safeSubscribe(completable: Completable) {
        disposable = completable
                .doFinally {
                    lastRefreshDate = Date()
                    disposable = null
                }
                .subscribeOn(Schedulers.io())
                .subscribe(
                        this::noOpAction,
                        this::printCompletableError
                )
    }

    private fun noOpAction() {

    }

    private fun printCompletableError(e: Throwable?) {
        e?.printStackTrace()
    }

    fun updateLastRefresh() {
        lastRefreshDate = Date()
    }

    fun invalidate() {
        // After this, canRefresh returns true, because the disposable is disposed and the date is
        // null.
        disposable?.dispose()
        lastRefreshDate = null
    }
}
