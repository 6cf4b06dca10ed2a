/*
 * Mutable description of one menu entry. A null titleResId or iconResId means none is set, and
 * hasTitle and hasIcon only test for null.
 */
package com.evdarix.mlks.config.menu

data class KSMenuItem(
	val type: KSMenuTypeItem,
	var index: Int,
	var extra: String? = null,
	var titleResId: Int? = null,
	var iconResId: Int? = null,
	var isSelectable: Boolean = true
) {

	//------------------------------------------------------------------------------
	// Functions
	//------------------------------------------------------------------------------

	fun hasTitle() = titleResId != null

	fun hasIcon() = iconResId != null
}
