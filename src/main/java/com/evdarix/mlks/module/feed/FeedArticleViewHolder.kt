/*
 * Looks up the views of one article cell and applies the configured typefaces; a view keeps its
 * default font when the configuration returns null for it. Only the two description views are
 * checked for absence before use, because a layout may omit them, while the other views are
 * expected in both layouts. FeedArticleAdapter writes into these fields on every bind. Each
 * typeface getter is called once for the null check and again for the assignment.
 */
package com.evdarix.mlks.module.feed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration

class FeedArticleViewHolder(configuration: KSConfiguration, view: View) : RecyclerView.ViewHolder(view) {
    val textApp = view.findViewById<TextView>(R.id.app)
    val textTitle = view.findViewById<TextView>(R.id.title)
    val textDescription1 = view.findViewById<TextView>(R.id.description1)
    val textDescription2 = view.findViewById<TextView>(R.id.description2)
    val picture = view.findViewById<ImageView>(R.id.picture)

    val banner = view.findViewById<View>(R.id.banner)

    init {
        if (configuration.rssRegularTypeface(view.context) != null) {
            textApp.typeface = configuration.rssRegularTypeface(view.context)
        }
        if (configuration.rssTitleTypeface(view.context) != null) {
            textTitle.typeface = configuration.rssTitleTypeface(view.context)
        }
        if (configuration.rssLightTypeface(view.context) != null && textDescription1 != null) {
            textDescription1.typeface = configuration.rssLightTypeface(view.context)
        }
        if (configuration.rssLightTypeface(view.context) != null && textDescription2 != null) {
            textDescription2.typeface = configuration.rssLightTypeface(view.context)
        }
    }
}
