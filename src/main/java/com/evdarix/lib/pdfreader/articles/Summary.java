/*
 * Parses summary.xml from a content directory into a flat array of every article plus matching
 * lists of section titles and section articles, both exposed unmodifiable. load walks only the
 * root's direct children. An article element joins the flat array with no section. Each section
 * adds its titled list and also appends the same articles to the flat array. Lookups compare
 * article ids by string equality.
 */
package com.evdarix.lib.pdfreader.articles;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.xml.FileUtils2;
import com.evdarix.lib.pdfreader.xml.XmlException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The articles of an installed issue and their sections, read from {@code summary.xml} at its
 * content path. Articles directly under the root belong to no section.
 */
public class Summary {

    public static final String DESCRIPTOR = "summary.xml";

    @NonNull
    private final Article[] articles;

    @NonNull
    private final List<String> sectionTitles;

    @NonNull
    private final List<List<Article>> sections;

    public Summary(@NonNull Article[] articles, @NonNull List<String> sectionTitles, @NonNull List<List<Article>> sections) {
        this.articles = articles;
        this.sectionTitles = sectionTitles;
        this.sections = sections;
    }

    /**
     * Reads the summary, or returns null when the content has none.
     */
    @Nullable
    public static Summary load(@NonNull String contentPath) throws IOException, XmlException {
        File dir = new File(contentPath);
        File file = new File(dir, DESCRIPTOR);
        // A missing descriptor is not an error: the reader then has no summary, and
        // getTargetArticle returns null.
        if (!file.exists()) {
            return null;
        }

        // A parse failure or a missing required attribute throws out of load, and PdfReader.open
        // then treats the whole content as failed.
        Element root = FileUtils2.parseXml(FileUtils2.readFile(file.getPath()));
        List<Article> articles = new ArrayList<>();
        List<String> sectionTitles = new ArrayList<>();
        List<List<Article>> sections = new ArrayList<>();

        // Articles keep document order, whether in a section or not.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Other nodes, such as whitespace text or unknown elements, are skipped; within a
            // section only direct article children are taken.
            if ("article".equals(node.getNodeName())) {
                articles.add(article(dir, (Element) node));
            } else if ("section".equals(node.getNodeName())) {
                Element section = (Element) node;
                List<Article> sectionArticles = new ArrayList<>();
                for (Element article : FileUtils2.children(section, "article")) {
                    sectionArticles.add(article(dir, article));
                }
                articles.addAll(sectionArticles);
                // Titles and lists are added in the same step, so index i of getSectionTitles
                // always names getSections().get(i).
                sectionTitles.add(FileUtils2.requireAttribute(section, "title"));
                sections.add(Collections.unmodifiableList(sectionArticles));
            }
        }

        return new Summary(articles.toArray(new Article[0]), Collections.unmodifiableList(sectionTitles), Collections.unmodifiableList(sections));
    }

    @NonNull
    private static Article article(@NonNull File dir, @NonNull Element element) throws XmlException {
        // content resolves relative to the content directory; without that attribute the article
        // has no file, and getContent returns no text.
        String content = FileUtils2.attribute(element, "content");
        return new Article(
                FileUtils2.requireAttribute(element, "id"),
                FileUtils2.attribute(element, "title"),
                FileUtils2.attribute(element, "rubric"),
                FileUtils2.intAttribute(element, "page", 1),
                content != null ? new File(dir, content) : null
        );
    }

    @NonNull
    public Article[] getArticles() {
        // Returns the stored array, not a copy.
        return articles;
    }

    public boolean hasArticles() {
        return articles.length > 0;
    }

    @NonNull
    public List<String> getSectionTitles() {
        return sectionTitles;
    }

    @NonNull
    public List<List<Article>> getSections() {
        return sections;
    }

    /**
     * Index of the section holding the article (matched by id), or -1 when none does.
     */
    public int getSectionIndex(@Nullable Article article) {
        if (article == null) {
            return -1;
        }
        for (int i = 0; i < sections.size(); i++) {
            for (Article candidate : sections.get(i)) {
                // Matching by id also finds an equal article from another Summary instance; if an
                // id appears in several sections, the first section wins.
                if (candidate.getId().equals(article.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The article with the given id, or null.
     */
    @Nullable
    public Article getArticle(@Nullable String id) {
        for (Article article : articles) {
            // equals is called on the stored id, so a null id matches nothing, and with duplicate
            // ids the first article in document order wins.
            if (article.getId().equals(id)) {
                return article;
            }
        }
        return null;
    }
}
