/*
 * Reads the feed list from feeds.json once at construction, then answers each request from that
 * list. A request for a named feed gets an RSS 2.0 document, and a request for one item gets a
 * small HTML page. Feeds are found by name and items by guid through BackendState.byMid, and the
 * text put into XML passes through xml. Nothing here changes the list after the constructor, and
 * the publication dates are recomputed from the current time on every request.
 */
package com.evdarix.backend;

import static com.evdarix.backend.BackendState.bool;
import static com.evdarix.backend.BackendState.integer;
import static com.evdarix.backend.BackendState.maps;
import static com.evdarix.backend.BackendState.str;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the publisher's RSS feeds (test only): https://static.publisher.example/rss/&lt;name&gt;.xml is the RSS 2.0
 * document of a feed of stubs/server/data/feeds.json, written per request (publication dates are hours before now);
 * /rss/&lt;name&gt;/&lt;guid&gt;.html is an item's page, its link. An item with "premium" has the category "premium".
 */
final class RssFeeds {

    private static final Pattern FEED = Pattern.compile("/rss/([^/]+)\\.xml");
    /**
     * FEED's name group cannot contain '/', so a page path never matches FEED, and a feed path
     * never matches PAGE.
     */
    private static final Pattern PAGE = Pattern.compile("/rss/([^/]+)/([^/]+)\\.html");

    /**
     * This is the RSS date form. The English locale keeps day and month names independent of the
     * JVM default, and Z prints the UTC offset as +0000.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    private final List<Map<String, Object>> feeds;

    RssFeeds(Path dataDir) throws IOException {
        // A missing or unreadable feeds.json makes the constructor throw, and so does starting the
        // backend.
        try (Reader in = Files.newBufferedReader(dataDir.resolve("feeds.json"), StandardCharsets.UTF_8)) {
            Map<String, Object> data = BackendState.GSON.fromJson(in, new TypeToken<Map<String, Object>>() {}.getType());
            feeds = maps(data, "feeds");
        }
    }

    KioskBackend.Reply answer(String path) {
        Matcher page = PAGE.matcher(path);
        if (page.matches()) {
            // The item is found through items(), so an unknown feed name gives an empty list and a
            // 404 Unknown article, not Unknown feed.
            Map<String, Object> item = BackendState.byMid(items(page.group(1)), "guid", page.group(2));
            if (item == null) return KioskBackend.Reply.text(404, "Unknown article");
            // The title is escaped, but content is inserted as HTML exactly as stored.
            String html = "<html><body><h1>" + xml(str(item, "title")) + "</h1>" + str(item, "content") + "</body></html>";
            return new KioskBackend.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        Matcher m = FEED.matcher(path);
        // A path matching neither pattern gets the same 404 as an unknown feed name.
        Map<String, Object> feed = m.matches() ? BackendState.byMid(feeds, "name", m.group(1)) : null;
        if (feed == null) return KioskBackend.Reply.text(404, "Unknown feed");
        // The base uses the name from the data. It serves as the channel link and, followed by
        // guid + ".html", as each item's link, which is the PAGE form.
        String base = "https://static.publisher.example/rss/" + str(feed, "name") + "/";
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n")
                .append("<title>").append(xml(str(feed, "title"))).append("</title>\n<link>").append(base).append("</link>\n")
                .append("<description>").append(xml(str(feed, "title"))).append("</description>\n");
        for (Map<String, Object> item : maps(feed, "items")) {
            String guid = str(item, "guid");
            b.append("<item>\n<guid isPermaLink=\"false\">").append(xml(guid)).append("</guid>\n")
                    .append("<title>").append(xml(str(item, "title"))).append("</title>\n")
                    .append("<link>").append(base).append(xml(guid)).append(".html</link>\n")
                    .append("<description>").append(xml(str(item, "description"))).append("</description>\n")
                    .append("<content:encoded>").append(xml(str(item, "content"))).append("</content:encoded>\n")
                    .append("<dc:creator>").append(xml(str(item, "author"))).append("</dc:creator>\n")
                    .append("<pubDate>").append(DATE.format(
                            ZonedDateTime.now(ZoneOffset.UTC).minusHours(integer(item, "hours_ago")))).append("</pubDate>\n");
            // Only items marked premium get a category element.
            if (bool(item, "premium")) b.append("<category>premium</category>\n");
            // The media element is written only when an image is given. A missing legend gives an
            // empty media:description.
            if (str(item, "image") != null) {
                b.append("<media:content url=\"").append(xml(str(item, "image"))).append("\" medium=\"image\">")
                        .append("<media:description>").append(xml(str(item, "legend"))).append("</media:description></media:content>\n");
            }
            b.append("</item>\n");
        }
        b.append("</channel>\n</rss>\n");
        return new KioskBackend.Reply(200, "application/rss+xml; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private List<Map<String, Object>> items(String name) {
        Map<String, Object> feed = BackendState.byMid(feeds, "name", name);
        return feed == null ? List.of() : maps(feed, "items");
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped again. For example,
     * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null gives "", so missing fields write empty
     * elements.
     */
    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
