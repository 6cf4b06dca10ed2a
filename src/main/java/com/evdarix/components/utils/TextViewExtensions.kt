package com.evdarix.components.utils

import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

/**
 * Shows the HTML as styled text; links in it respond to taps.
 */
fun TextView.setHTMLText(html: String) {
    text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    movementMethod = LinkMovementMethod.getInstance()
}
