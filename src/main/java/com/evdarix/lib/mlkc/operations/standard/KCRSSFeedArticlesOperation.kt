/*
 * Runs as an operation on the RSS worker. execute calls loadFeedArticles, which reads the
 * identifier and URL of each enabled feed, streams each URL through parseItems into unsaved
 * KCFeedArticle objects, and hands them to storeArticles in one Realm transaction per feed.
 * Parsing finishes before the transaction opens, so a network or XML error for a feed leaves its
 * stored articles untouched. The operation reports success even when every feed fails, because
 * errors for a single feed are only logged.
 */
package com.evdarix.lib.mlkc.operations.standard

import android.util.Xml
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import io.realm.Realm
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.URL
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Fetches the RSS 2.0 document of each enabled feed and stores its items as the feed's articles.
 */
class KCRSSFeedArticlesOperation(ctx: KCContext) : KCBaseOperation<KCRSSFeedArticlesOperation, KCRSSFeedArticlesOperation.Companion.Response>(ctx, Worker.RSS) {

    companion object {
        class Response

        val TAG: String = KCRSSFeedArticlesOperation::class.java.simpleName

        /**
         * Loads every enabled feed in turn on the calling thread; a feed that cannot be fetched or
         * read keeps the articles it had, and the other feeds are still loaded.
         */
        fun loadFeedArticles() {
            val realm = Utils.getRealmInstance()
            try {
                // The live query results become plain string pairs up front, so the loop walks a
                // fixed list that the transactions below cannot change.
                val feeds = realm.where(KCFeed::class.java).equalTo("disabled", false).findAll().map { it.mid to it.rawContentUrl }
                feeds.forEach { (mid, url) ->
                    try {
                        // use closes the stream whether parsing finishes or throws.
                        val items = URL(url).openStream().use { parseItems(it) }
                        // An exception inside storeArticles cancels this feed's transaction, so
                        // its articles are either all written or left as they were.
                        realm.executeTransaction { r -> storeArticles(r, mid, items) }
                    } catch (e: Exception) {
                        Log.e(TAG, "feed $url not loaded: $e")
                    }
                }
            } finally {
                realm.close()
            }
        }
    }

    override fun execute() {
        loadFeedArticles()
        triggerSuccess(Response())
    }

    override fun finish() {

    }
}

private const val MEDIA_NS = "http://search.yahoo.com/mrss/"

/**
 * The items of an RSS 2.0 channel: guid, title, link, description (abstract), content:encoded,
 * author or dc:creator, pubDate, a media:content image with its media:description, and a
 * "premium" category for articles that are not free.
 */
private fun parseItems(input: InputStream): List<KCFeedArticle> {
    val parser = Xml.newPullParser()
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
    parser.setInput(input, null)
    // The pattern matches RFC 822 dates with English day and month names whatever the device
    // locale. Because the date is parsed below with a ParsePosition, a date that does not match
    // gives null instead of an exception, and the item keeps a null publicationDate.
    val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
    val items = ArrayList<KCFeedArticle>()
    var item: KCFeedArticle? = null
    // An item is added only when its closing tag is reached. Elements outside any item, such as
    // the channel's own title and description, find item null and are skipped by the elvis below.
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.END_TAG && parser.name == "item") {
            item?.let { items.add(it) }
            item = null
        }
        if (parser.eventType != XmlPullParser.START_TAG) continue
        if (parser.name == "item") {
            item = KCFeedArticle()
            continue
        }
        val article = item ?: continue
        // With namespace processing on, names are local parts. So media:description and
        // media:content share a name with plain description and content and are told apart only by
        // namespace, content:encoded arrives as encoded, and dc:creator arrives as creator.
        val media = parser.namespace == MEDIA_NS
        when (parser.name) {
            "guid" -> article.mid = parser.nextText().trim()
            "title" -> article.title = parser.nextText()
            "link" -> article.rawContentUrl = parser.nextText().trim()
            "description" -> if (media) article.rawImageLegend = parser.nextText() else article.abs = parser.nextText()
            "encoded" -> article.content = parser.nextText()
            "author", "creator" -> article.author = parser.nextText()
            "pubDate" -> article.publicationDate = dateFormat.parse(parser.nextText().trim(), ParsePosition(0))
            "category" -> if (parser.nextText().trim() == "premium") article.isFree = false
            "content" -> if (media) article.rawImageUrl = parser.getAttributeValue(null, "url")
        }
    }
    return items
}

/**
 * Upserts the items as the feed's articles in feed order; the feed's articles that are no longer
 * in it are disabled.
 */
private fun storeArticles(realm: Realm, feedMid: String, items: List<KCFeedArticle>) {
    // When no feed has this mid any more, the items are dropped and nothing changes.
    val feed = realm.where(KCFeed::class.java).equalTo("mid", feedMid).findFirst() ?: return
    val mids = items.map { it.mid }
    // Example: with a, b and c stored and c and d fetched, a and b get disabled true and c gets
    // false; the upsert then gives c position 0 and d position 1.
    realm.where(KCFeedArticle::class.java).equalTo("feed.mid", feedMid).findAll().forEach { article ->
        article.disabled = !mids.contains(article.mid)
    }
    // The position is the item's index in the document, so the stored order follows the feed.
    items.forEachIndexed { position, item ->
        item.position = position
        item.feed = feed
        realm.copyToRealmOrUpdate(item)
    }
}
