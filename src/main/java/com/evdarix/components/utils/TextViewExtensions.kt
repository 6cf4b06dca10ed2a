/*
 * Replaces the text; legacy mode separates block elements with blank lines.
 */
package com.evdarix.components.utils

import android.text.Html
import android.widget.TextView

/**
 * Shows the HTML (font colours, line breaks) as styled text.
 */
fun TextView.setHTMLText(html: String) {
    text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
}
