/*
 * Supplies one ArticleFragment per article to a pager through FragmentStatePagerAdapter, which
 * destroys and recreates off-screen pages. Live fragments are tracked by position so
 * triggerLigatus(position) can reach them, and destroyItem removes an entry when its page is torn
 * down.
 */
package com.evdarix.mlks.module.feed.article

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

class ArticlePagerAdapter internal constructor(fragmentManager: FragmentManager, private val articles: List<KCFeedArticle>) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Set by the first getItem and never reset, so only one fragment per adapter is triggered
     * automatically; it has no view yet, so its call takes the delayed path.
     */
    private var ligatusTriggered = false
    private val fragments: SparseArray<ArticleFragment> = SparseArray()

    /**
     * Forgets tracked fragments without removing them from the pager.
     */
    fun clear() {
        fragments.clear()
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getCount(): Int {
        return articles.size
    }

    override fun getItem(position: Int): Fragment {
        val fragment = ArticleFragment.newInstance(articles[position])
        fragments.put(position, fragment)
        if (!ligatusTriggered) {
            ligatusTriggered = true
            fragment.triggerLigatus()
        }
        return fragment
    }

    fun triggerLigatus(position: Int) {
        // Positions whose fragment was destroyed or never created give null and are ignored.
        fragments.get(position, null)?.triggerLigatus()
    }
}
