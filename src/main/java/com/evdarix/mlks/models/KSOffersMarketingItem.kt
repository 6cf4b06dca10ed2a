/*
 * Immutable data for one marketing entry: image resource, title, subtitle.
 */
package com.evdarix.mlks.models

data class KSOffersMarketingItem(
    val imageRes: Int,
    val titleText: String,
    val subTitleText: String
)
