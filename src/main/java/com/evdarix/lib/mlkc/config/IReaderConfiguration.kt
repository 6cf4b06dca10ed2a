/*
 * Declares the reader settings a host supplies: sections, page layout and sharing options,
 * including a character limit and intro text built from a Context.
 */
package com.evdarix.lib.mlkc.config

import android.content.Context

interface IReaderConfiguration {

    fun readerSectionsEnabled(): Boolean
    fun readerEnableSharing(): Boolean
    fun sharingOnlyEmail(): Boolean
    fun sharingKioskBaseURL(): String?

    fun isReaderLandscapeOnly(): Boolean
    fun isReaderDoublePageMode(): Boolean
    fun sharingMaxTextCharacter(): Int
    fun usePageNumbersAsArticleSections(): Boolean
    fun sharingIntroText(ctx: Context): String
}
