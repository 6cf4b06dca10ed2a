/*
 * Base presenter holding its view, a log tag and one CompositeDisposable; only onViewDestroyed
 * does work.
 */
package com.evdarix.mlks.module.abstracts

import io.reactivex.disposables.CompositeDisposable

abstract class BasePresenter<T : BaseContract.View>(mView: T) :
    BaseContract.Presenter {

    val mView: T = mView
    val TAG: String = javaClass.simpleName
    val disposables = CompositeDisposable()

    override fun onViewCreated() {}

    override fun onViewStarted( ) {}

    override fun onViewResumed( ) {}

    override fun onViewPaused( ) {}

    override fun onViewStopped() {}

    /**
     * clear() disposes current subscriptions but keeps the container reusable; overrides must call
     * super.
     */
    override fun onViewDestroyed() {
        disposables.apply {
            clear()
        }
    }
}
