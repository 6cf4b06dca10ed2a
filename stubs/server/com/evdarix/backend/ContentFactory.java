/*
 * release() draws one A4 PDF page per page text, renders each back to a JPEG picture and a
 * one-fifth thumbnail, and zips them with material and summary XML. summary() rebuilds the same
 * article list without the zip, so both rely on articleMid and headline giving the same results.
 */
package com.evdarix.backend;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stand-in for the publisher's backend (test only): builds the content it serves from the data, that is an issue
 * release (a zip in the reader's content form around a PDF written with Apache PDFBox, one page per page text) and
 * cover images (a plain solid PNG with the title's name).
 */
final class ContentFactory {

    private ContentFactory() {}

    /**
     * The release archive served at /access/&lt;ticket&gt;/download.complete, in the form the PDF reader reads an
     * installed release (README, "Issue content read by the PDF reader"): "issue.pdf" (title line and page text on each
     * page), "material.xml" (one &lt;page&gt; per PDF page, with its picture "p&lt;n&gt;.jpg" and thumbnail "t&lt;n&gt;.jpg" rendered
     * from the PDF) and "summary.xml" (one article per page, its HTML in "a&lt;n&gt;.html").
     */
    static byte[] release(BackendState.IssueRef ref) throws IOException {
        // An issue without page texts still gets one blank page, so the zip always has page 1.
        List<String> pages = ref.pages().isEmpty() ? List.of("") : ref.pages();
        String title = BackendState.str(ref.title, "title") + " - " + BackendState.str(ref.issue, "name");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); PDDocument doc = new PDDocument()) {
            int n = 0;
            for (String text : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA_BOLD, 18);
                    content.newLineAtOffset(50, 780);
                    content.showText(latin1(title + " - page " + (++n)));
                    content.setFont(PDType1Font.HELVETICA, 12);
                    for (String line : wrap(text, 80)) {
                        content.newLineAtOffset(0, -24);
                        content.showText(latin1(line));
                    }
                    content.endText();
                }
            }
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            doc.save(pdf);
            entry(out, "issue.pdf", pdf.toByteArray());

            StringBuilder material = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<material title=\"")
                    .append(xml(title)).append("\" date=\"").append(xml(String.valueOf(ref.date()))).append("\" rtl=\"false\">\n");
            StringBuilder summary = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<summary>\n");
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int i = 1; i <= pages.size(); i++) {
                BufferedImage image = renderer.renderImageWithDPI(i - 1, 72, ImageType.RGB);
                entry(out, "p" + i + ".jpg", jpeg(image));
                entry(out, "t" + i + ".jpg", jpeg(scale(image, 5)));
                material.append("  <page pdf=\"issue.pdf\" number=\"").append(i).append("\" label=\"").append(i)
                        .append("\" image=\"p").append(i).append(".jpg\" thumb=\"t").append(i).append(".jpg\"/>\n");

                String text = pages.get(i - 1);
                String headline = headline(text);
                summary.append("  <article id=\"").append(xml(articleMid(ref, i))).append("\" title=\"").append(xml(headline))
                        .append("\" page=\"").append(i).append("\" content=\"a").append(i).append(".html\"/>\n");
                entry(out, "a" + i + ".html", ("<html><body><h1>" + xml(headline) + "</h1><p>" + xml(text) + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            entry(out, "material.xml", material.append("</material>\n").toString().getBytes(StandardCharsets.UTF_8));
            entry(out, "summary.xml", summary.append("</summary>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        return zip.toByteArray();
    }

    /** The release's summary as the v4 "summary/retrieve" call answers it: {mid, title, page} for each article of the zip. */
    static List<Map<String, Object>> summary(BackendState.IssueRef ref) {
        List<String> pages = ref.pages().isEmpty() ? List.of("") : ref.pages();
        List<Map<String, Object>> articles = new ArrayList<>();
        for (int i = 1; i <= pages.size(); i++) {
            Map<String, Object> article = new LinkedHashMap<>();
            article.put("mid", articleMid(ref, i));
            article.put("title", headline(pages.get(i - 1)));
            article.put("page", i);
            articles.add(article);
        }
        return articles;
    }

    /** One article per page, named after the issue and the page, its title the page text's first sentence. */
    private static String articleMid(BackendState.IssueRef ref, int page) {
        return ref.mid() + "-A" + page;
    }

    private static String headline(String text) {
        // Splits after the first . : ! or ? followed by whitespace: "Hello. World" gives "Hello.";
        // text with no such break is its own headline.
        return text.split("(?<=[.:!?])\\s", 2)[0];
    }

    private static void entry(ZipOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static BufferedImage scale(BufferedImage image, int divisor) {
        // Integer division drops remainders, e.g. 603 by 847 pixels gives 120 by 169.
        BufferedImage small = new BufferedImage(image.getWidth() / divisor, image.getHeight() / divisor, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
        g.dispose();
        return small;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid PNG in the title's colour with its name (and the issue's name, if given) written on it. */
    static byte[] cover(String colour, String name, String subtitle, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour == null ? Color.DARK_GRAY : Color.decode(colour));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, width / 12)));
        FontMetrics fm = g.getFontMetrics();
        int y = height / 3;
        for (String line : wrap(name, 14)) {
            g.drawString(line, (width - fm.stringWidth(line)) / 2, y);
            y += fm.getHeight();
        }
        if (subtitle != null) {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, width / 20)));
            fm = g.getFontMetrics();
            g.drawString(subtitle, (width - fm.stringWidth(subtitle)) / 2, y + fm.getHeight());
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : String.valueOf(text).split("\\s+")) {
            // A word joins the current line only if the line, a space and the word stay within
            // width; a longer word gets a line of its own.
            if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /** The standard 14 fonts encode WinAnsi only: other characters become '?'. */
    private static String latin1(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c >= 32 && c < 256 ? c : '?');
        return b.toString();
    }
}
