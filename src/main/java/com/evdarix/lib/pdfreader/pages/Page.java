/*
 * Immutable description of one reader page as built by the material loader: where it is rendered
 * from, its size, its label, its image URIs and its box layout. emptyPage gives a placeholder with
 * index -1, page number 0 and no PDF file, which the renderer paints plain white instead of
 * opening a file.
 */
package com.evdarix.lib.pdfreader.pages;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.model.content.ContentItem;
import com.evdarix.lib.pdfreader.model.content.ContentLayout;

import java.io.File;
import java.util.Collections;

/**
 * One page of the material: the PDF page it is rendered from, its size in PDF points, its printed
 * label, full page image, thumbnail and interactive boxes.
 */
public class Page {

    private final int index;

    @Nullable
    private final File pdfFile;

    private final int pdfPageNumber;

    /**
     * Width in PDF points, read from the PDF by the loader; 0 for an empty page when there is no
     * material or no page 0.
     */
    private final float width;

    private final float height;

    @Nullable
    private final String label;

    /**
     * File URI of the full page image, or Uri.EMPTY when the descriptor names none, so it is never
     * null.
     */
    @NonNull
    private final Uri imageUri;

    @NonNull
    private final Uri thumbUri;

    @NonNull
    private final ContentLayout layout;

    public Page(int index, @Nullable File pdfFile, int pdfPageNumber, float width, float height, @Nullable String label,
                @NonNull Uri imageUri, @NonNull Uri thumbUri, @NonNull ContentLayout layout) {
        this.index = index;
        this.pdfFile = pdfFile;
        this.pdfPageNumber = pdfPageNumber;
        this.width = width;
        this.height = height;
        this.label = label;
        this.imageUri = imageUri;
        this.thumbUri = thumbUri;
        this.layout = layout;
    }

    /**
     * A blank stand-in page, sized like the material's first page, with no PDF, image or boxes.
     */
    @NonNull
    public static Page emptyPage(@Nullable PdfMaterial material) {
        // A null material or one without page 0 leaves the size at 0 by 0.
        Page first = material != null ? material.getPage(0) : null;
        // The placeholder always has empty URIs and an empty box list, so callers can read it like
        // any page without null checks.
        return new Page(-1, null, 0,
                first != null ? first.getWidth() : 0f,
                first != null ? first.getHeight() : 0f,
                null, Uri.EMPTY, Uri.EMPTY, new ContentLayout(Collections.<ContentItem>emptyList()));
    }

    /**
     * Zero-based index in the material; -1 for an empty page.
     */
    public int getIndex() {
        return index;
    }

    /**
     * The PDF file this page is rendered from, or null for an empty page.
     */
    @Nullable
    public File getPdfFile() {
        return pdfFile;
    }

    /**
     * One-based number of this page within its PDF file.
     */
    public int getPdfPageNumber() {
        return pdfPageNumber;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @NonNull
    public Uri getImageUri() {
        return imageUri;
    }

    @NonNull
    public Uri getThumbUri() {
        return thumbUri;
    }

    @NonNull
    public ContentLayout getLayout() {
        return layout;
    }
}
