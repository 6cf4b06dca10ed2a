/*
 * Sets VISIBLE, so a GONE or INVISIBLE view shows again.
 */
package com.evdarix.components.utils

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}
