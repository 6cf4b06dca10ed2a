/*
 * Lays out a fixed-height reader page: a white frame that stacks an optional toolbar header above
 * a transparent content container, which holds a page strip and, when sections apply, a section
 * bar. The header is built only if the reader is non-null and open at construction. The content
 * container creates its children on its first measure pass with a nonzero size, then restacks them
 * top to bottom on every such pass. The outer layout remeasures the header and shifts the content
 * vertically only when its measured size changes. Page changes arrive through dispatchEvent, which
 * scrolls the strip and refreshes the section tabs.
 */
package com.evdarix.lib.pdfreader.ui.sections;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.ui.toolbar.ToolbarView;

public class PageLayout extends FrameLayout {

    /**
     * Container for the page strip and the section bar.
     */
    @NonNull
    public final ContentLayout content;

    /**
     * Header displayed at the top of the page.
     */
    @Nullable
    public final ToolbarView pageView;

    /**
     * Associated reader.
     */
    @Nullable
    public final PdfReader reader;

    /**
     * Height given at construction; it sizes the content container, the strip's remaining space
     * and the vertical shift in adjustChildren.
     */
    public int height;
    /**
     * Last measured size, starting at 0, so the first measure with a nonzero size always triggers
     * adjustChildren.
     */
    public int lastWidth;
    public int lastHeight;

    public PageLayout(@NonNull final Context context,
                      @Nullable final PdfReader reader,
                      final int height) {
        super(context);
        this.reader = reader;
        this.height = height;

        this.content = new ContentLayout(context);
        this.content.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                height));
        this.addView(this.content);

        this.setBackgroundColor(Color.WHITE);
        this.content.setBackgroundColor(Color.TRANSPARENT);

        // With no open reader the header stays null, and layoutChildren then starts the section
        // bar or strip at the top.
        if (this.reader != null && !this.reader.isClosed()) {
            this.pageView = new ToolbarView(this.getContext(), this.reader, false);
            this.pageView.setLayoutParams(new ViewGroup.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            this.addView(this.pageView);
        } else {
            this.pageView = null;
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A null or closed reader skips the adjustment and falls back to the plain frame measure.
        if (this.reader != null && !this.reader.isClosed()) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            // Adjustment runs only on a size change; for example 1080x1920 twice in a row adjusts
            // once.
            if (width != this.lastWidth || height != this.lastHeight) {
                this.lastWidth = width;
                this.lastHeight = height;
                this.adjustChildren(widthMeasureSpec, heightMeasureSpec);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Notify this view of a modification of the current page.
     *
     * @param currentPage the current page
     */
    public void dispatchEvent(final Page currentPage) {
        this.content.dispatchEvent(currentPage);
    }

    /**
     * Measures the header and shifts the content up by a third
     * of the difference between the full and the measured height.
     */
    public void adjustChildren(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (this.pageView != null) {
            this.measureChild(this.pageView, widthMeasureSpec, heightMeasureSpec);
        }
        // Example: height 1200 and last measured height 900 give setY(-(300) * 0.333) = -99.9,
        // moving the content up. A measured height above the fixed height gives a positive value
        // and moves it down.
        this.content.setY(- (this.height - this.lastHeight) * 0.333F);
    }

    /**
     * Container for the subviews.
     */
    public class ContentLayout extends FrameLayout {

        /**
         * Main view displaying the pages.
         */
        @Nullable
        public PageStripView strip;

        /**
         * Section bar, present if sections are enabled
         * and at least one section is available.
         */
        @Nullable
        public SectionBar sectionBar;

        public ContentLayout(@NonNull final Context context) {
            super(context);
        }

        /**
         * Instantiate its child views.
         */
        public final void createChildren() {
            // The strip uses the outer layout's reader; onMeasure reaches this only when that
            // reader is non-null and open.
            this.strip = new PageStripView(this.getContext(), reader);
            this.strip.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            this.addView(this.strip);

            // The section bar needs all four conditions; an empty section title list leaves
            // sectionBar null.
            if (reader != null
                    && reader.getConfiguration().areSectionsEnabled()
                    && reader.getSummary() != null
                    && reader.getSummary().getSectionTitles().size() > 0) {
                this.sectionBar = new SectionBar(this.getContext(), reader);
                this.addView(this.sectionBar);
            }
        }

        /**
         * Adjust the position and size of the children.
         */
        public final void layoutChildren() {
            // Example: header 100, tabHeight 144 and height 1200 give a bar at y 101, stripTop 100
            // + 143 = 243, and a strip at y 244 with height 1200 - 243 - 1 = 956.
            int stripTop = 0;
            if (pageView != null) {
                stripTop += pageView.getMeasuredHeight();
            }

            if (this.sectionBar != null) {
                this.sectionBar.setY(stripTop + 1);
                this.sectionBar.getLayoutParams().height = this.sectionBar.tabHeight;
                stripTop += this.sectionBar.tabHeight - 1;
            }

            if (this.strip != null) {
                this.strip.setY(stripTop + 1);
                // The height here is the outer PageLayout field, the fixed construction height,
                // not the measured one. Changing layout params inside onMeasure takes effect in
                // the super.onMeasure call that follows.
                this.strip.getLayoutParams().height = height - stripTop - 1;
            }
        }

        @Override
        public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            if (reader != null && !reader.isClosed()) {
                final int width = MeasureSpec.getSize(widthMeasureSpec);
                final int height = MeasureSpec.getSize(heightMeasureSpec);
                // Zero-size passes neither create nor lay out children, so strip can stay null
                // across early measures.
                if (width > 0 && height > 0) {
                    if (this.strip == null) {
                        this.createChildren();
                    }
                    // Runs on every nonzero pass, so a header whose measured height changes moves
                    // the children below it.
                    this.layoutChildren();
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        /**
         * Notify this view of a modification of the current page.
         *
         * @param currentPage the current page
         */
        public void dispatchEvent(final Page currentPage) {
            // Events arriving before the first nonzero measure are dropped because no strip exists
            // yet.
            if (this.strip == null) {
                return;
            }

            this.strip.scrollToCurrentPage(currentPage);

            if (this.sectionBar == null) {
                return;
            }

            this.sectionBar.updateTabs();
        }
    }
}
