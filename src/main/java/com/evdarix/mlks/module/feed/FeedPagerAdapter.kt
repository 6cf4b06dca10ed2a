/*
 * Pages a ViewPager through feeds, building one article grid per feed. instantiateItem inflates
 * the page and queries that feed's enabled articles from Realm in the configured order. It then
 * attaches a FeedArticleAdapter with its span lookup and tries to restore the scroll position that
 * CustomRecyclerView saved in mapScrollPosition under the page index. Assigning feeds reloads the
 * pager. Each page view is its own key, so isViewFromObject compares them directly and destroyItem
 * removes that view.
 */
package com.evdarix.mlks.module.feed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager.widget.PagerAdapter
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.utils.Utils
import io.realm.RealmResults
import io.realm.Sort

class FeedPagerAdapter(private val host: Fragment, var rootActivity: KSRootActivity, val appContext: Context) :
    PagerAdapter() {

    companion object {
        /**
         * Shared by every instance for the life of the process and keyed by page position, not by
         * feed id.
         */
        val mapScrollPosition = SparseIntArray()
    }

    var feeds = listOf<KCFeed>()
        set(value) {
            field = value
            // Without this notification the ViewPager would keep showing the old page count.
            notifyDataSetChanged()
        }

    fun columnCount(): Int {
        return if (Utils.isLargeScreen(appContext)) 2 else 1
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView((`object` as View))
    }

    override fun getCount(): Int {
        return feeds.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return feeds[position].title
    }

    /**
     * Retries every 200 ms until the results are non-empty, up to tryMax times. The first call
     * passes 6, which gives about 1.2 s in total. Exceptions thrown by scrollToPosition are
     * swallowed.
     */
    fun scrollToSavedPosition(scrollPosition: Int, articles: RealmResults<KCFeedArticle>?, layoutManager: GridLayoutManager, tryMax: Int) {
        // Positions 0 and -1 are skipped because there is nothing to restore; the check for -1 is
        // already covered by the check for greater than 0.
        if (scrollPosition != -1 && scrollPosition > 0 && tryMax > 0) {
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    if ((articles?.size ?: 0) > 0) {
                        try {
                            layoutManager.scrollToPosition(scrollPosition)
                        } catch (ex: Exception) {
                            // Nothing
                        }
                    } else {
                        scrollToSavedPosition(scrollPosition, articles, layoutManager, tryMax - 1)
                    }
                },
                200
            )
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(appContext).inflate(R.layout.feed_page_view, container, false)
        val recyclerView = view.findViewById<CustomRecyclerView>(R.id.recyclerView)
        val feed = feeds[position]

        // CustomRecyclerView uses this as its key when it saves its scroll position.
        recyclerView.feedPosition = position

        container.addView(view)

        // Uses the same large-screen rule as FeedArticleSpanSizeLookup, so a wide cell fills
        // exactly one row.
        val layoutManager = GridLayoutManager(this.appContext, columnCount())
        recyclerView.layoutManager = layoutManager

        val realm = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance()
        // Only articles of this feed whose disabled flag is false are listed.
        var articleOrder = realm.where(KCFeedArticle::class.java).equalTo("feed.mid", feed.mid).equalTo("disabled", false)

        articleOrder = if(rootActivity.appConfiguration.rssOrderByPublicationDate()) {
            articleOrder.sort("publicationDate", Sort.DESCENDING)
        }
        else {
            // In feed order, page comes first and position breaks ties within a page.
            articleOrder.sort("page", Sort.ASCENDING, "position", Sort.ASCENDING)
        }

        val articles = articleOrder.findAll()

        val adapter = FeedArticleAdapter(host, feed, rootActivity, articles);
        recyclerView.adapter = adapter

        // Must be the adapter's own lookup so that double-layout cells are the ones given two
        // spans.
        layoutManager.spanSizeLookup = adapter.spanSizeLookup

        // Scroll to last position
        val scrollPosition = mapScrollPosition.get(position, 0)
        // Gives Realm results that are still loading up to six chances to become non-empty.
        scrollToSavedPosition(scrollPosition, articles, layoutManager, 6);

        return view
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        // instantiateItem returns the inflated page view itself, so identity is enough.
        return view == item
    }
}
