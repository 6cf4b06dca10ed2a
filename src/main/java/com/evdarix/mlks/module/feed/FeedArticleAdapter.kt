/*
 * Binds Realm feed articles to grid cells, using a wide layout or a narrow one for each position.
 * The choice comes from the same span lookup that FeedPagerAdapter installs on the
 * GridLayoutManager. getItemViewType and onCreateViewHolder pick and inflate the layout.
 * onBindViewHolder copies the article out of Realm, builds an HTML title with a coloured prefix,
 * toggles the premium banner, routes clicks to either the native article pager or a web view, and
 * fills the image and description views. The adapter is built with automatic updates on, so
 * changes to the RealmResults refresh the list.
 */
package com.evdarix.mlks.module.feed

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.base.KSWebViewDialogFragment
import com.evdarix.mlks.module.feed.article.KSArticlePagerFragment
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class FeedArticleAdapter(private val host: Fragment, val feed: KCFeed, val rootActivity: KSRootActivity, articles: RealmResults<KCFeedArticle>?) :
    RealmRecyclerViewAdapter<KCFeedArticle, FeedArticleViewHolder>(articles, true) {

    enum class VIEW_TYPE {
        SIMPLE,
        DOUBLE;

    }

    /**
     * This instance is also assigned as the grid's spanSizeLookup, so the view type and the cell's
     * actual width follow one rule.
     */
    val spanSizeLookup = FeedArticleSpanSizeLookup(rootActivity)

    /**
     * Used only to copy managed articles into unmanaged objects during binding.
     */
    val realm = Utils.getRealmInstance()

    /**
     * True only on a large screen at positions 0, 5, 10 and so on; on other screens every item is
     * SIMPLE.
     */
    fun isDoubleSpan(position: Int): Boolean {
        val spanSize = spanSizeLookup.getSpanSize(position)

        return spanSize == 2
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal is mapped back with VIEW_TYPE.values() in onCreateViewHolder, so the enum
        // order must not change.
        return if (isDoubleSpan(position)) VIEW_TYPE.DOUBLE.ordinal else VIEW_TYPE.SIMPLE.ordinal
    }

    /**
     * Only null hides the view; an empty Spanned leaves it visible with no text.
     */
    fun setTextOrHide(text: Spanned?, viewTitle: TextView) {
        if (text == null) {
            viewTitle.visibility = View.GONE
            return
        }

        viewTitle.visibility = View.VISIBLE
        viewTitle.text = text
    }

    fun toSpanned(s:String?) : Spanned? {
        if (s == null) return null

        // API 24 and above call the platform method with a mode flag; older versions go through
        // HtmlCompat.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)
        }
        else {
            HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }

    /**
     * Same conversion as toSpanned, but the markup is dropped and null becomes an empty string.
     */
    fun toPlainText(s:String?) : String {
        if (s == null) return ""

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString()
        }
        else {
            return HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        }
    }

    override fun onBindViewHolder(holder: FeedArticleViewHolder, position: Int) {
        // The unmanaged copy is what the click listener below captures and reads later.
        val article = realm.copyFromRealm(getItem(position)) ?: return

        //TOP
        val date = rootActivity.appConfiguration.rssItemDateText(rootActivity, article)
        holder.textApp.text = date

        //TITLE
        val surtitre = rootActivity.appConfiguration.rssExtractArticleSurtitre(article).trim().replace("\n", "")
        // For example, a surtitre of "Sport" puts "Sport. " in orange before the title; an empty
        // surtitre adds nothing.
        val px = "<font color=\"#ed8f17\">$surtitre. </font>"
        val surtitreString = if (surtitre.length > 0) px else ""

        val titre = article.title?.replace("\n", "") ?: ""

        // The string is never null here, so the title view is always shown, even if it is empty.
        val title = "$surtitreString$titre".trim()
        val titreSpanned = toSpanned(title)
        setTextOrHide(titreSpanned, holder.textTitle)

        //PREMIUM
        holder.banner.visibility = if (article.isFree) View.INVISIBLE else View.VISIBLE

        //CLICK
        holder.itemView.setOnClickListener {
            //Open article
            if (!rootActivity.appConfiguration.rssOpenWebView() && article.feed?.mid != null) {
                //KSMenu
                rootActivity.pushFragmentToBackStack(KSArticlePagerFragment.newInstance(article.feed!!.mid, article.mid))
            }
            //KSWebView
            else if (
                rootActivity.appConfiguration.rssOpenWebView()
                && article.rawContentUrl != null
            ) {
                // Reached only when web view mode is on and a URL exists; web view off with no
                // feed mid, or on with no URL, makes the click do nothing.
                article.rawContentUrl?.let {
                    // Falls back to the generic news title string when the article has no title.
                    val articleTitle = article.title ?: rootActivity.getString(R.string.ks_news_title)
                    rootActivity.pushFragmentToBackStack(KSWebViewDialogFragment.newInstance(it, articleTitle))
                }
            }
        }

        //CONTENT
        if (isDoubleSpan(position)) {
            // Wide cells show the picture and both descriptions together; narrow cells show either
            // the picture or the text. The safe calls allow layouts that lack the description
            // views.
            holder.textDescription1?.visibility = View.VISIBLE
            holder.textDescription2?.visibility = View.VISIBLE
            holder.picture.visibility = View.VISIBLE

            // CASE IMAGE

            if (article.rawImageUrl != null) {
                holder.picture.visibility = View.VISIBLE

                // Glide tied to the host fragment stops the load when that fragment's lifecycle
                // ends.
                Glide.with(host)
                    .asBitmap()
                    .load(article.rawImageUrl)
                    .into(holder.picture)

            } else {
                holder.picture.visibility = View.GONE
            }

            //DESCRIPTION EMPTY
            val description1 = article.abs?.replace("\n", "") ?: ""

            // An abstract that is null or made only of newlines hides the first description.
            // Otherwise the original abs, not the stripped copy, is rendered as plain text.
            if (description1 == "") {
                holder.textDescription1?.visibility = View.GONE
            } else {
                holder.textDescription1?.visibility = View.VISIBLE
                holder.textDescription1?.text = toPlainText(article.abs)
            }

            //DESCRIPTION CONTENT
            val description2 = article.content?.replace("\n", "")
            // Null content becomes an empty string, but the view stays visible.
            holder.textDescription2?.text = toPlainText(description2)

        } else {
            // CASE IMAGE

            if (article.rawImageUrl != null) {
                // A narrow cell with an image shows only the picture and hides both descriptions.
                holder.textDescription1?.visibility = View.GONE
                holder.textDescription2?.visibility = View.GONE
                holder.picture.visibility = View.VISIBLE

                Glide.with(host)
                    .asBitmap()
                    .load(article.rawImageUrl)
                    .into(holder.picture)

            }
            // Case no image
            else {
                // Without an image, the narrow cell falls back to the same text rules as the wide
                // cell.
                holder.textDescription1?.visibility = View.VISIBLE
                holder.textDescription2?.visibility = View.VISIBLE
                holder.picture.visibility = View.GONE

                //DESCRIPTION EMPTY
				val description1 = article.abs?.replace("\n", "") ?: ""

                if (description1 == "") {
                    holder.textDescription1?.visibility = View.GONE
                } else {
                    holder.textDescription1?.visibility = View.VISIBLE
                    holder.textDescription1?.text = toPlainText(article.abs)
                }

                //DESCRIPTION CONTENT
                val description2 = article.content?.replace("\n", "")
                holder.textDescription2?.text = toPlainText(description2)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedArticleViewHolder {
        val appConfiguration = rootActivity.appConfiguration
        val inflater = LayoutInflater.from(parent.context)

        // viewType is always an ordinal produced by getItemViewType.
        val type = VIEW_TYPE.values()[viewType]

        var layoutId = when(type) {
            VIEW_TYPE.SIMPLE -> R.layout.feed_item_article_simple
            VIEW_TYPE.DOUBLE -> R.layout.feed_item_article_double
        }

        val view = inflater.inflate(layoutId, parent, false)

        // The configuration is passed so the holder can apply its typefaces when it is created.
        return FeedArticleViewHolder(appConfiguration, view)
    }
}
