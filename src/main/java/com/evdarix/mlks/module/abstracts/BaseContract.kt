/*
 * Groups the contract roles: marker View, Interactor and Navigation interfaces, and a Presenter
 * receiving lifecycle callbacks.
 */
package com.evdarix.mlks.module.abstracts

interface BaseContract {

    interface View

    interface Presenter {
        fun onViewCreated()
        fun onViewStarted()
        fun onViewResumed()
        fun onViewStopped()
        fun onViewPaused()
        fun onViewDestroyed()
    }

    interface Interactor

    interface Navigation
}
