package com.evdarix.mlks.module.home.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.evdarix.mlks.config.menu.KSMenuTypeItem

/**
 * Default data class to handle menu items
 */
data class HomeMenuItemModel(
    val type: KSMenuTypeItem,
    @StringRes var titleResId: Int,
    @DrawableRes var iconResId: Int,
    val extra: String? = null,
    val isSelectable: Boolean = true
)
