/*
 * Wraps a page's interactive boxes in a read-only view of the given list; the list is not copied,
 * so changes the caller makes to it later still show through getContentItems.
 */
package com.evdarix.lib.pdfreader.model.content;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * The interactive boxes laid out on one page.
 */
public class ContentLayout {

    @NonNull
    private final List<ContentItem> contentItems;

    public ContentLayout(@NonNull List<ContentItem> contentItems) {
        this.contentItems = Collections.unmodifiableList(contentItems);
    }

    @NonNull
    public List<ContentItem> getContentItems() {
        return contentItems;
    }
}
