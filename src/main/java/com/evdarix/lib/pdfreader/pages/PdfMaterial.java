/*
 * Parses an issue's XML descriptor into pages plus title, date and reading direction. load reads
 * the root attributes, then for each page element opens its PDF through Pdfium once per file,
 * checks the page number, reads the page size in points and builds the page's boxes. Every opened
 * document is closed before load returns, whether it succeeds or throws. Descriptor paths become
 * absolute paths or file URIs under the content directory, and the getters return the stored array
 * and values without copying.
 */
package com.evdarix.lib.pdfreader.pages;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.model.content.ContentItem;
import com.evdarix.lib.pdfreader.model.content.ContentLayout;
import com.evdarix.lib.pdfreader.xml.FileUtils2;
import com.evdarix.lib.pdfreader.xml.XmlException;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages of an installed issue, read from {@code material.xml} at its content path. Paths in
 * the descriptor are relative to the content path; page sizes are read from the PDF files.
 */
public class PdfMaterial {

    /**
     * Name of the descriptor file, expected directly inside the content directory.
     */
    public static final String DESCRIPTOR = "material.xml";

    @Nullable
    private final String title;

    @Nullable
    private final String date;

    private final int year;

    /**
     * Month as written, 1 to 12; getMonth converts it to a zero-based value.
     */
    private final int month;

    private final int day;

    private final boolean rightToLeft;

    /**
     * Pages in descriptor order; a page's index is its position in this array.
     */
    @NonNull
    private final Page[] pages;

    public PdfMaterial(@Nullable String title, @Nullable String date, int year, int month, int day, boolean rightToLeft, @NonNull Page[] pages) {
        this.title = title;
        this.date = date;
        this.year = year;
        this.month = month;
        this.day = day;
        this.rightToLeft = rightToLeft;
        this.pages = pages;
    }

    @NonNull
    public static PdfMaterial load(@NonNull Context context, @NonNull String contentPath) throws IOException, XmlException {
        File dir = new File(contentPath);
        // The whole descriptor is read and parsed before any PDF is opened.
        Element root = FileUtils2.parseXml(FileUtils2.readFile(new File(dir, DESCRIPTOR).getPath()));

        String date = FileUtils2.attribute(root, "date");
        // year, month (1-12) and day default to the yyyy-MM-dd start of the date.
        int year = 0, month = 0, day = 0;
        // Only the fixed prefix is cut out, as characters 0 to 4, 5 to 7 and 8 to 10; a date not
        // matching the pattern leaves all three at 0.
        if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            year = Integer.parseInt(date.substring(0, 4));
            month = Integer.parseInt(date.substring(5, 7));
            day = Integer.parseInt(date.substring(8, 10));
        }
        // Explicit year, month and day attributes win; the values taken from the date string serve
        // only as their defaults.
        year = FileUtils2.intAttribute(root, "year", year);
        month = FileUtils2.intAttribute(root, "month", month);
        day = FileUtils2.intAttribute(root, "day", day);

        PdfiumCore pdfium = new PdfiumCore(context);
        // Documents are cached per file, so several page elements naming one PDF share a single
        // open document.
        Map<File, PdfDocument> documents = new HashMap<>();
        List<Page> pages = new ArrayList<>();
        try {
            for (Element element : FileUtils2.children(root, "page")) {
                File pdf = new File(dir, FileUtils2.requireAttribute(element, "pdf"));
                // One-based and defaulting to 1; the Pdfium calls below take it minus one.
                int number = FileUtils2.intAttribute(element, "number", 1);

                PdfDocument document = documents.get(pdf);
                if (document == null) {
                    // Opened only on the first page element naming this file.
                    document = pdfium.newDocument(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
                    documents.put(pdf, document);
                }
                // A number outside 1 to the file's page count stops loading with XmlException; the
                // finally block still closes the documents opened so far.
                if (number < 1 || number > pdfium.getPageCount(document)) {
                    throw new XmlException("<page> number " + number + " is not in " + pdf.getName());
                }
                // Pdfium reads page sizes only from opened pages, so this has to come before the
                // width and height calls below.
                pdfium.openPage(document, number - 1);

                List<ContentItem> items = new ArrayList<>();
                for (Element item : FileUtils2.children(element, "item")) {
                    RectF bounds = parseBounds(FileUtils2.requireAttribute(item, "bounds"));
                    String previewBounds = FileUtils2.attribute(item, "preview-bounds");
                    // A missing preview-bounds falls back to a copy of bounds, so the two
                    // rectangles never share one object; the resource id is always 0 here.
                    items.add(new ContentItem(
                            FileUtils2.requireAttribute(item, "type"),
                            FileUtils2.attribute(item, "target"),
                            bounds,
                            previewBounds != null ? parseBounds(previewBounds) : new RectF(bounds),
                            path(dir, FileUtils2.attribute(item, "file")),
                            path(dir, FileUtils2.attribute(item, "preview")),
                            0
                    ));
                }

                // The index is the number of pages already added, giving 0, 1, 2 and so on in
                // descriptor order.
                pages.add(new Page(
                        pages.size(),
                        pdf,
                        number,
                        pdfium.getPageWidthPoint(document, number - 1),
                        pdfium.getPageHeightPoint(document, number - 1),
                        FileUtils2.attribute(element, "label"),
                        uri(dir, FileUtils2.attribute(element, "image")),
                        uri(dir, FileUtils2.attribute(element, "thumb")),
                        new ContentLayout(items)
                ));
            }
        } finally {
            // Runs even when a check above threw, so no Pdfium document outlives load; pages keep
            // only the File and page number.
            for (PdfDocument document : documents.values()) {
                pdfium.closeDocument(document);
            }
        }

        // Refusing a descriptor without pages means a loaded material always has page 0.
        if (pages.isEmpty()) {
            throw new XmlException(DESCRIPTOR + " has no <page>");
        }

        // rtl counts as true only for the exact string true; any other value, or none, means left
        // to right.
        return new PdfMaterial(
                FileUtils2.attribute(root, "title"),
                date,
                year,
                month,
                day,
                "true".equals(FileUtils2.attribute(root, "rtl")),
                pages.toArray(new Page[0])
        );
    }

    @NonNull
    public Page[] getPages() {
        return pages;
    }

    /**
     * The page at a zero-based index, or null when there is none.
     */
    @Nullable
    public Page getPage(int index) {
        return index >= 0 && index < pages.length ? pages[index] : null;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    /**
     * Issue date as written in the descriptor, starting with yyyy-MM-dd.
     */
    @Nullable
    public String getDate() {
        return date;
    }

    public int getYear() {
        return year;
    }

    /**
     * Zero-based month, as {@link java.util.Calendar} counts months.
     */
    public int getMonth() {
        // For month 3 in the descriptor this returns 2.
        return month - 1;
    }

    public int getDay() {
        return day;
    }

    @NonNull
    private static RectF parseBounds(@NonNull String value) throws XmlException {
        // Expects exactly four comma-separated numbers: 0.1, 0.2, 0.5, 0.4 gives left 0.1, top
        // 0.2, right 0.5, bottom 0.4, with spaces around each number trimmed.
        String[] parts = value.split(",");
        if (parts.length != 4) {
            throw new XmlException("Bounds need left,top,right,bottom: " + value);
        }
        try {
            return new RectF(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()),
                    Float.parseFloat(parts[2].trim()), Float.parseFloat(parts[3].trim()));
        } catch (NumberFormatException e) {
            // Wraps the number error, so callers see one XmlException type for any malformed
            // bounds.
            throw new XmlException("Bounds need left,top,right,bottom: " + value, e);
        }
    }

    @Nullable
    private static String path(@NonNull File dir, @Nullable String relative) {
        // Null stays null, so an absent attribute means no image.
        return relative != null ? new File(dir, relative).getPath() : null;
    }

    @NonNull
    private static Uri uri(@NonNull File dir, @Nullable String relative) {
        // An absent attribute gives Uri.EMPTY rather than null, matching Page's non-null URIs.
        return relative != null ? Uri.fromFile(new File(dir, relative)) : Uri.EMPTY;
    }
}
