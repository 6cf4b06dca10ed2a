package com.evdarix.mlks.module.offers

/**
 * Interface implemented by offers view
 */
internal interface KsOffersViewListener {

    /**
     * Fill the view with loaded data
     */
    fun fillViews()

}
