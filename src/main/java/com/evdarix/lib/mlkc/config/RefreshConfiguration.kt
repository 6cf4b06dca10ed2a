/*
 * Immutable bundle of refresh options. Every parameter has a default, so callers name only what
 * differs. The Runnable may be null.
 */
package com.evdarix.lib.mlkc.config

class RefreshConfiguration(
    val carouselUrl: String? = null,
    val consumableEnabled: Boolean = false,
    val salesEnabled: Boolean = false,
    val tagCmsUrl: String? = null,
    val lazyLoadingEnabled: Boolean = false,
    val shouldShowAutoDownloadLastIssueTitlePicker: Boolean = false,
    val rssToExecuteOnRSSDisplay: Runnable? = null
)
