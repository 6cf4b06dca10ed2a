// Stand-in for com.shockwave.pdfium.PdfiumCore (pdfium-android, Android-native only): the members
// the reader calls, with the real work handed to Apache PDFBox (parsing and java.awt rendering).
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /**
     * Reads the whole file behind the descriptor and closes the descriptor.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // pdfium-android instead keeps the descriptor open with the document and closes it in
            // closeDocument.
            fd.close();
        }
        return new PdfDocument(PDDocument.load(bytes.toByteArray()));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /**
     * PDFBox reads pages on demand; this only checks the index.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= doc.document.getNumberOfPages()) {
            throw new IllegalArgumentException("No page " + pageIndex);
        }
        return pageIndex;
    }

    /**
     * Reads the page straight from the document, so it works without openPage; pdfium-android
     * gives 0 for a page that was not opened first.
     */
    public int getPageWidthPoint(PdfDocument doc, int index) {
        return Math.round(pageBox(doc, index).getWidth());
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return Math.round(pageBox(doc, index).getHeight());
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top left corner at (startX, startY)
     * of the bitmap; bitmap pixels outside the page are left transparent.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        PDRectangle box = pageBox(doc, pageIndex);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // PDFBox clears the page area with the background colour first: keep it transparent.
            graphics.setBackground(new Color(0, 0, 0, 0));
            graphics.translate(startX, startY);
            doc.renderer.renderPageToGraphics(pageIndex, graphics, drawSizeX / box.getWidth(), drawSizeY / box.getHeight());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            graphics.dispose();
        }

        int[] pixels = new int[width * height];
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException ignored) {
        }
    }

    private static PDRectangle pageBox(PdfDocument doc, int index) {
        return doc.document.getPage(index).getCropBox();
    }
}
