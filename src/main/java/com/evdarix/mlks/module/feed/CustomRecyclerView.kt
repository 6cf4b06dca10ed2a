/*
 * A RecyclerView that, whenever Android saves its state, stores the last completely visible item
 * position in the shared FeedPagerAdapter.mapScrollPosition under feedPosition, so the pager can
 * scroll back there when it rebuilds the page.
 */
package com.evdarix.mlks.module.feed

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CustomRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    var feedPosition = 0

    override fun onSaveInstanceState(): Parcelable? {
        var lastItemVisiblePosition = 0
        if(layoutManager is LinearLayoutManager) {
            lastItemVisiblePosition = (layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
        }

        // Layout managers other than LinearLayoutManager store 0, and a list with no fully visible
        // item stores -1; scrollToSavedPosition skips both.
        FeedPagerAdapter.mapScrollPosition.put(this.feedPosition, lastItemVisiblePosition)

        return super.onSaveInstanceState()
    }

}
