/*
 * Holds a feed's title and URL as an immutable value, with equality generated from both fields.
 */
package com.evdarix.lib.mlkc.model

data class FeedSource(val title: String, val url: String)
