/*
 * Shows the enabled feeds, read from Realm and sorted by position, as pages of a ViewPager, with a
 * TabLayout that is hidden when there are fewer than two feeds. onCreateView wires the adapter and
 * listeners. onViewCreated registers a Realm change listener, posts the first feed's event and
 * selects either the feed named in the arguments or the last remembered page. Selecting a tab
 * posts an RSS_FEED event carrying that feed to the activity's event stream, and selecting a page
 * stores its index in a companion field. onDestroyView removes the listeners and subscriptions,
 * and onDestroy closes the Realm.
 */
package com.evdarix.mlks.module.feed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.utils.GDPRUtils
import com.evdarix.mlks.utils.ViewUtils
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class KSFeedPagerFragment : KSFragment(), ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

    private lateinit var pagerAdapter: FeedPagerAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var disposables: CompositeDisposable
    private lateinit var feedsManager: IFeedsManager
    private var initialFeedSelected = false
    lateinit var progressBar: ProgressBar
    /**
     * The Realm and the query below are created with the fragment instance, not with its view, so
     * they outlive view recreation.
     */
    var realm: Realm = Utils.getRealmInstance()
    /**
     * Realm keeps these results live, so they change as feeds are enabled, disabled or moved.
     */
    private var feeds: RealmResults<KCFeed> =
        realm.where(KCFeed::class.java).equalTo("disabled", false).sort("position", Sort.ASCENDING).findAll()

    override fun getTitle(ctx: Context): String? {
        return ctx.getString(R.string.ks_news_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootActivity.appConfiguration.updateIdfa(rootActivity)
    }

    /**
     * Returns null without inflating anything when mRootActivity is null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        mRootActivity?.let { activity ->

            disposables = CompositeDisposable()
            feedsManager =
                    ((rootActivity.application) as KSApplication).dependencies.feedsManager

            val view = inflater.inflate(R.layout.feed_pager_fragment, container, false)

            viewPager = view.findViewById<ViewPager>(R.id.viewpager)
            progressBar = view.findViewById<ProgressBar>(R.id.progressLoading)
            tabLayout = view.findViewById<TabLayout>(R.id.tablayout).apply {
                addOnTabSelectedListener(this@KSFeedPagerFragment)
            }

            ViewUtils.setIndterminateProgressColor(
                progressBar,
                ContextCompat.getColor(activity, R.color.theme_primary)
            )

            pagerAdapter = FeedPagerAdapter(this@KSFeedPagerFragment, activity, activity.applicationContext)

            viewPager.adapter = pagerAdapter

            viewPager.addOnPageChangeListener(this@KSFeedPagerFragment)

            // The adapter gets a copy of the current results, which does not update itself. Later
            // changes reach the adapter only through handleFeedsChanged.
            feeds.toList().apply {
                updateTabVisibility(this)
                pagerAdapter.feeds = this
            }

            view
        }

    override fun onDestroy() {
        // The Realm is closed here rather than in onDestroyView because feeds and realm belong to
        // the fragment instance.
        realm.close()
        super.onDestroy()
    }

    override fun onDestroyView() {
        (requireView().parent as? ViewGroup)?.let { GDPRUtils.removeView(it) }
        // Clearing the subscriptions first stops a pending lookup from loadFeedById from selecting
        // a page on views that are being torn down.
        disposables.clear()
        tabLayout.removeOnTabSelectedListener(this)
        feeds.removeAllChangeListeners()
        viewPager.removeOnPageChangeListener(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.parent as? ViewGroup)?.let { GDPRUtils.addGDPRUtils(rootActivity, it) }

        // This local snapshot shadows the field. The change listener compares against it, not
        // against the latest list.
        val feeds = feeds.toList().also { updateProgressVisibility(it) }

        this.feeds.addChangeListener { results -> handleFeedsChanged(feeds, this, results) }

        // initialFeedSelected is a field of the instance, so the first feed's event is posted only
        // once, even if the view is recreated.
        if (!initialFeedSelected && feeds.isNotEmpty()) {
            initialFeedSelected = true
            postFeedEvent(feeds[0])
        }

        // An explicit feed id takes priority over the stored position. A stored position is
        // restored only if it is in range: with 3 feeds, a stored 5 selects nothing.
        val selectedFeedMid = arguments?.getString(EXTRA_SELECTED_FEED_MID)
        if (selectedFeedMid != null) {
            loadFeedById(selectedFeedMid)
        } else if (CURRENT_FEED_POSITION < feeds.size) {
            selectPage(CURRENT_FEED_POSITION)
        }
    }

    // OnPageChangeListener ================================================================================

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // nothing to do here
    }

    override fun onPageScrollStateChanged(state: Int) {
        // nothing to do here
    }

    override fun onPageSelected(position: Int) {
        // This is a companion field, so every instance of the fragment shares it and later reopens
        // start on this page.
        CURRENT_FEED_POSITION = position
    }

    // TabLayout.OnTabSelectedListener ============================================================

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Every tab, including tab 0, posts its feed event when selected. The upper bound keeps a
        // stale tab from indexing past the adapter's list.
        tab?.run { if (position >= 0 && (position < pagerAdapter.feeds.size)) this else null }
            ?.let { postFeedEvent(pagerAdapter.feeds[it.position]) }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // nothing to do here
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // nothing to do here
    }

    // ====================================================================================

    private fun updateTabVisibility(feeds: List<KCFeed>) {
        // With zero or one feed there is nothing to switch between, so the tabs are hidden.
        if (feeds.size < 2) {
            tabLayout.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
        }
    }

    private fun updateProgressVisibility(feeds: List<KCFeed>) {
        if (feeds.isNotEmpty()) {
            ViewUtils.switchVisibility(progressBar, View.GONE)
        } else {
            ViewUtils.switchVisibility(progressBar, View.VISIBLE)
        }
    }

    private fun selectPage(position: Int) {
        // Negative positions are ignored, so the -1 from selectFeedOf for an unknown feed leaves
        // the current page as it is.
        if (position >= 0) {
            CURRENT_FEED_POSITION = position
            viewPager.setCurrentItem(position, false)
            tabLayout.getTabAt(position)?.select()
        }
    }

    /**
     * The third callback runs when the lookup completes without finding a feed. The subscription
     * is held in disposables so that onDestroyView can cancel it.
     */
    private fun loadFeedById(id: String) =
        disposables.add(feedsManager.getFeedFromId(id).subscribe({ feed: KCFeed ->
            //select the page of the given feed
            selectFeedOf(this, feed)
        }, { e: Throwable ->
            //an error occured while loading the selected feed
            logError(e)
        }, {
            //no feed found for the selected id
            logMissingFeed(id)
        }))

    private fun postFeedEvent(feed: KCFeed?) {
        // A null feed posts nothing.
        feed?.let { currentFeed ->
            val params = hashMapOf<String, Any>("KCFeed" to currentFeed)
            rootActivity.getKSEvents().onNext(KSEvent(KSEvent.Event.RSS_FEED, params))
        }
    }

    companion object {
        val TAG = this::class.java.simpleName
        const val EXTRA_SELECTED_FEED_MID = "EXTRA_SELECTED_FEED_MID"

        private fun handleFeedsChanged(
            initialFeeds: List<KCFeed>,
            fragment: KSFeedPagerFragment,
            results: RealmResults<KCFeed>
        ) {
            // The snapshot from onViewCreated is never refreshed, so every change is compared with
            // that first list. Unlike onCreateView, the adapter here receives the live results.
            if (results.toList() != initialFeeds) {

                fragment.updateTabVisibility(results)

                fragment.pagerAdapter.feeds = results

                fragment.updateProgressVisibility(results)
            }
        }

        var CURRENT_FEED_POSITION: Int = 0
        var REFRESH_TIMER_CURRENT: Long = 0L
        /**
         * 1000 ms × 60 × 5 = 300000 ms, which is five minutes.
         */
        val REFRESH_TIMER_MAX: Long = 1000L * 60 * 5

        private fun selectFeedOf(fragment: KSFeedPagerFragment, feed: KCFeed) {
            val feeds = fragment.feeds
            // Matches on mid against the live results and gives -1 when the feed is not among the
            // enabled feeds.
            val currentPosition = feeds.indexOfFirst { it.mid == feed.mid }

            fragment.selectPage(currentPosition)
        }

        private fun logError(e: Throwable) {
            Log.e(TAG, e.message)
        }

        private fun logMissingFeed(id: String) {
            Log.d(TAG, "no feed found for the selected id: $id")
        }

        /**
         * The mid is stored in the arguments and read back in onViewCreated, so it is still
         * available when the fragment is recreated.
         */
        fun newInstance(selectedFeedMid: String): KSFeedPagerFragment =
            KSFeedPagerFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_SELECTED_FEED_MID, selectedFeedMid)
                }
            }
    }
}
