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
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Stand-in for the publisher's backend (test only): builds the content it serves from the data, that is an issue
 * release (a zip holding a PDF written with Apache PDFBox, one page per page text) and cover images (a plain
 * solid PNG with the title's name).
 */
final class ContentFactory {

    private ContentFactory() {}

    /**
     * The release archive served at /access/&lt;ticket&gt;/download.complete: a zip with "issue.pdf" (title line and
     * page text on each page) and "issue.json" (issue mid, name and page count). The layout the reader reads is
     * kept to this one method so it can be aligned with the reader's.
     */
    static byte[] release(BackendState.IssueRef ref) throws IOException {
        List<String> pages = ref.pages();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            int n = 0;
            for (String text : pages.isEmpty() ? List.of("") : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
                    out.beginText();
                    out.setFont(PDType1Font.HELVETICA_BOLD, 18);
                    out.newLineAtOffset(50, 780);
                    out.showText(latin1(BackendState.str(ref.title, "title") + " - " + BackendState.str(ref.issue, "name")
                            + " - page " + (++n)));
                    out.setFont(PDType1Font.HELVETICA, 12);
                    for (String line : wrap(text, 80)) {
                        out.newLineAtOffset(0, -24);
                        out.showText(latin1(line));
                    }
                    out.endText();
                }
            }
            doc.save(pdf);
        }
        String info = BackendState.GSON.toJson(java.util.Map.of(
                "issue", ref.mid(), "name", String.valueOf(BackendState.str(ref.issue, "name")), "pages", pages.size()));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("issue.pdf"));
            out.write(pdf.toByteArray());
            out.closeEntry();
            out.putNextEntry(new ZipEntry("issue.json"));
            out.write(info.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip.toByteArray();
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
