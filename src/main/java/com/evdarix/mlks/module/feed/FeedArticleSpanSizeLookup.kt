/*
 * Gives a full row of nbColumns to positions 0, 5, 10 and so on, and one column to every other
 * position. On small screens every span is 1.
 */
package com.evdarix.mlks.module.feed

import androidx.recyclerview.widget.GridLayoutManager
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.utils.Utils

class FeedArticleSpanSizeLookup(val rootActivity: KSRootActivity) : GridLayoutManager.SpanSizeLookup() {
    val nbColumns : Int get() {
        return if (Utils.isLargeScreen(rootActivity)) 2 else 1
    }

    override fun getSpanSize(position: Int): Int {
        return if (position % 5 == 0) nbColumns else 1
    }
}
