/*
 * Shows the enabled articles of one feed in a swipeable ViewPager, opened at a chosen article.
 * onCreate opens Realm, copies that feed's articles (disabled ones excluded, newest
 * publicationDate first) into a detached list and sets the activity title from the feed.
 * onCreateView builds the adapter on that list and registers the fragment as page listener, and
 * onViewCreated jumps to the selected article. Each page selection calls adapter.triggerLigatus
 * and publishes an RSS_FEED_ARTICLE event. onDestroyView unregisters and clears the adapter, while
 * Realm stays open until onDestroy.
 */
package com.evdarix.mlks.module.feed.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.base.KSFragment
import io.realm.Realm
import io.realm.Sort

class KSArticlePagerFragment : KSFragment(), ViewPager.OnPageChangeListener {

    lateinit var realm: Realm
    lateinit var articles: List<KCFeedArticle>

    lateinit var viewPager: ViewPager
    lateinit var adapter: ArticlePagerAdapter

    companion object {

        /**
         * Argument key whose value filters articles on "feed.mid" and looks up the feed by "mid".
         */
        val EXTRA_FEED_MID = "EXTRA_FEED_MID"

        val EXTRA_SELECTED_ARTICLE_MID = "EXTRA_SELECTED_ARTICLE_MID"

        fun newInstance(feedMid: String, selectedArticleMid: String): KSArticlePagerFragment {
            val fragment = KSArticlePagerFragment()
            val args = Bundle()
            args.putString(EXTRA_FEED_MID, feedMid)
            args.putString(EXTRA_SELECTED_ARTICLE_MID, selectedArticleMid)
            fragment.arguments = args

            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Realm and articles are assigned on every creation, including recreation with saved
        // state, since onCreateView and onViewCreated rely on them.
        realm = Utils.getRealmInstance()

        val feedMid = arguments?.getString(EXTRA_FEED_MID)
        // The sort runs before copyFromRealm, so list order is page order and a pager position is
        // a direct index into articles.
        articles = realm.copyFromRealm(realm.where(KCFeedArticle::class.java)
                .equalTo("feed.mid", feedMid)
                .equalTo("disabled", false)
                .findAll()
                .sort("publicationDate", Sort.DESCENDING))

        // findFirst gives null when no feed has this mid, and the title is then left unchanged.
        val feed = realm.where(KCFeed::class.java).equalTo("mid", feedMid).findFirst()

        // Copied into a local so the null check smart-casts.
        val activity = activity
        if (feed != null && activity != null) {
            activity.setTitle(feed.title)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        if (mRootActivity == null) return null // No root activity to host the pager

        val v = inflater.inflate(R.layout.feed_article_pager, container, false)

        viewPager = v.findViewById(R.id.pager)
        adapter = ArticlePagerAdapter(childFragmentManager, articles)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(this)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no selected id or no match the pager stays on page 0; e.g. articles [a, b, c] with
        // b selected gives setCurrentItem(1, false), which jumps without a scroll animation.
        val selectedArticleId = arguments?.getString(EXTRA_SELECTED_ARTICLE_MID)
        selectedArticleId?.let {
            articles.map { article ->
                if (article.mid == selectedArticleId) {
                    viewPager.setCurrentItem(articles.indexOf(article), false)
                }
            }
        }
    }

    override fun onDestroyView() {
        viewPager.removeOnPageChangeListener(this)
        adapter.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The guard skips close when realm was never assigned, for example when getRealmInstance
        // threw.
        if (::realm.isInitialized) {
            realm.close()
        }
        super.onDestroy()
    }

    /**
     * Publishes only when both the article and its feed are non-null; the map keys are
     * "KCFeedArticle" and "KCFeed".
     */
    fun publishArticleEvent(article: KCFeedArticle?) {
        article?.feed?.let {
            val hashMap = hashMapOf<String, Any>(
                    Pair("KCFeedArticle", article),
                    Pair("KCFeed", it)
            )
            rootActivity.ksEvents.onNext(KSEvent(KSEvent.Event.RSS_FEED_ARTICLE, hashMap))
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Runs when a swipe or setCurrentItem changes the page, but not for the page first shown.
     */
    override fun onPageSelected(position: Int) {
        val article: KCFeedArticle = articles[position]
        adapter.triggerLigatus(position)
        publishArticleEvent(article)
    }

}
