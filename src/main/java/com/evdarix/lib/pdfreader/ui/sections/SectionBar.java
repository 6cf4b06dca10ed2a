/*
 * Shows a horizontal bar of section tabs, fixed at 48 dp high, backed by a RecyclerView that is
 * built on the first measure pass whose size differs from the last recorded one. Each tab shows
 * its section title in upper case. It is highlighted when its index equals the section of the
 * reader view's best article for the current first page, and a tap opens the lowest page number
 * among that section's articles. Every view holder the adapter creates goes into a weak set, so
 * updateTabs and refreshTabs can recolor all tabs still alive and scroll the list to the current
 * section. Once the reader is closed, the adapter is removed on the next measure.
 */
package com.evdarix.lib.pdfreader.ui.sections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.articles.Article;
import com.evdarix.lib.pdfreader.articles.Summary;
import com.evdarix.lib.pdfreader.threading.DisplayMetricsHolder;
import com.evdarix.lib.pdfreader.threading.WeakSet;

/**
 * Bar of section tabs. Only displayed when
 * sections are enabled and available.
 */
public class SectionBar extends FrameLayout {

    @NonNull
    public static final String TAG = SectionBar.class.getSimpleName();

    /**
     * 48dp.
     */
    public final int tabHeight = computeTabHeight();

    /**
     * Main view, displaying tabs.
     */
    @Nullable
    public RecyclerView list;

    /**
     * References to all existing instances
     * of the SectionTabHolder class.
     */
    @NonNull
    public final WeakSet<SectionTabHolder> holders = new WeakSet<>();

    /**
     * Non-null, unlike PageLayout's reader, so tab code dereferences it without checks.
     */
    @NonNull
    public final PdfReader reader;

    /**
     * Last measured size, starting at 0, so the first nonzero measure creates the list.
     */
    public int lastWidth;
    public int lastHeight;

    public SectionBar(@NonNull final Context context,
                      @NonNull final PdfReader reader) {
        super(context);
        this.reader = reader;
    }

    /**
     * Returns 48 dp converted to pixels.
     *
     * @return 48 dp converted to pixels
     */
    public static int computeTabHeight() {
        // Example: density 2.0 gives 96 px and density 2.625 gives 126 px.
        return Math.round(48F * DisplayMetricsHolder.getMetrics().density);
    }

    /**
     * Refresh the tabs and scroll to the current section.
     */
    public void updateTabs() {
        // Covers only holders created so far and not yet collected; relayout is requested so each
        // tab re-measures, which recolors it again.
        for (final SectionTabHolder holder : this.holders) {
            holder.tab.refreshColors();
            holder.tab.requestLayout();
        }
        // A missing activity, reader view or summary skips the scroll but keeps the recoloring
        // done above.
        if (this.reader.getActivity() != null
                && this.reader.getActivity().getReaderView() != null
                && this.reader.getSummary() != null) {
            final Article article = this.reader.getActivity()
                    .getReaderView()
                    .getBestArticleForCurrentFirstPage();
            final int sectionIndex = this.reader.getSummary().getSectionIndex(article);
            // An index of -1 means the article matched no section, so the list keeps its current
            // scroll.
            if (this.list != null && sectionIndex != -1) {
                this.list.smoothScrollToPosition(sectionIndex);
            }
        }
    }

    /**
     * Instantiate all the tabs.
     */
    public final void createList() {
        // The summary is captured once here, so the adapter keeps reading this object even if the
        // reader later returns another.
        final Summary summary = this.reader.getSummary();
        this.list = new RecyclerView(this.getContext());
        this.list.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        this.list.setLayoutManager(new LinearLayoutManager(
                this.getContext(),
                RecyclerView.HORIZONTAL,
                false));
        this.addView(this.list);

        this.list.setAdapter(new RecyclerView.Adapter() {

            @Override
            public int getItemCount() {
                return summary != null ? summary.getSectionTitles().size() : 0;
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder,
                                         final int position) {
                // Guards binding if the title list shrank below the position the RecyclerView asks
                // for.
                if (summary == null ||
                        summary.getSectionTitles().size() <= position) {
                    return;
                }
                ((SectionTabHolder)holder).tab
                        .bind(summary.getSectionTitles().get(position), position);
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                              final int viewType) {
                final SectionTab tab = new SectionTab(getContext());
                final SectionTabHolder holder = new SectionTabHolder(tab);
                // Registration is what lets updateTabs and refreshTabs reach the new tab.
                holders.add(holder);
                return holder;
            }
        });
    }

    /**
     * Refresh tab backgrounds.
     */
    public final void refreshTabs() {
        // updateTabs repeats this recoloring, then requests layout and scrolls to the current
        // section.
        for (final SectionTabHolder holder : this.holders) {
            holder.tab.refreshColors();
        }
        this.updateTabs();
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Detaching the adapter stops binding once the reader is closed; the size fields stay
        // unchanged here. With no list yet, the code below still runs and can create one.
        if (this.list != null && this.reader.isClosed()) {
            this.list.setAdapter(null);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Lists are created and tabs refreshed only on a size change; equal consecutive sizes skip
        // both.
        if (width != this.lastWidth || height != this.lastHeight) {
            this.lastWidth = width;
            this.lastHeight = height;
            if (this.list == null) {
                this.createList();
            }
            this.refreshTabs();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides the measured height with tabHeight whatever the parent allows; the width still
        // comes from the spec.
        this.setMeasuredDimension(width, this.tabHeight);
    }

    /**
     * Tab displaying section titles.
     */
    public class SectionTab extends FrameLayout implements View.OnClickListener {

        /**
         * Index of the section associated with this tab.
         */
        public int index;

        /**
         * Title of the section associated with this tab.
         */
        @Nullable
        public String title;

        /**
         * Label displaying the section title.
         */
        @NonNull
        public TextView label;

        public SectionTab(@NonNull final Context context) {
            super(context);
            // 10 dp in pixels; it is the tab's left padding and the label's horizontal padding.
            final int padding = Math.round(10 * DisplayMetricsHolder.getMetrics().density);
            this.setPadding(padding, 0, 0, 0);
            this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

            this.label = new TextView(context);
            this.label.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            this.label.setGravity(Gravity.CENTER);
            this.label.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            this.label.setText("");
            this.label.setTextSize(16F);
            this.label.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            // The deselected color shows until bind sets an index and refreshColors runs.
            this.label.setTextColor(reader.getConfiguration().getDeselectedSectionTextColor(this.getContext()));
            this.label.setPadding(padding, 0, padding, 0);
            this.addView(this.label);

            this.setOnClickListener(this);
        }

        /**
         * Refreshes the section colors, to
         * match the current article's section.
         */
        public void refreshColors() {
            // Without an activity, reader view or summary, the tab keeps its current colors.
            if (reader.getActivity() == null
                    || reader.getActivity().getReaderView() == null
                    || reader.getSummary() == null) {
                return;
            }

            final Article article = reader.getActivity().getReaderView().getBestArticleForCurrentFirstPage();
            final int sectionIndex = reader.getSummary().getSectionIndex(article);
            // A section index of -1 matches no bound tab, since positions start at 0.
            if (sectionIndex == this.index) {
                this.label.setBackgroundColor(reader.getConfiguration().getSelectedSectionBackgroundColor());
                this.label.setTextColor(reader.getConfiguration().getSelectedSectionTextColor());
            } else {
                this.label.setBackgroundColor(Color.TRANSPARENT);
                this.label.setTextColor(reader.getConfiguration().getDeselectedSectionTextColor(this.getContext()));
            }
        }

        /**
         * Bind the tab to a new section.
         *
         * @param title section's title
         * @param index section's index
         */
        public void bind(@NonNull final String title, final int index) {
            this.title = title;
            // The no-argument toUpperCase follows the device's default locale.
            this.label.setText(title.toUpperCase());
            this.index = index;
            this.refreshColors();
        }

        @Override
        public void onClick(final View v) {
            if (reader.getSummary() == null) {
                return;
            }

            // Example: articles on pages 7, 3 and 5 give firstIndex 3, so getPage(2) is opened. A
            // section with no articles leaves -1 and no navigation.
            int firstIndex = -1;
            for (final Article article : reader.getSummary().getSections().get(this.index)) {
                if (firstIndex == -1 || article.getPageNumber() < firstIndex) {
                    firstIndex = article.getPageNumber();
                }
            }

            // Page numbers are 1-based: the value must lie in 1..page count, and the call
            // subtracts 1 for the page index.
            if (reader.getMaterial() != null
                    && reader.getActivity() != null
                    && firstIndex > 0 && firstIndex <= reader.getMaterial().getPages().length) {
                reader.getActivity().goToPage(reader.getMaterial().getPage(firstIndex - 1), true);
            }
        }

        @Override
        public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            if (reader.isClosed()) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            // Recolors on every nonzero measure, which is how requestLayout in updateTabs leads to
            // a refresh.
            if (width > 0 && height > 0) {
                this.refreshColors();
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * ViewHolder class holding a {@link SectionTab}.
     */
    public static class SectionTabHolder extends RecyclerView.ViewHolder {

        /**
         * Displayed tab.
         */
        @NonNull
        public final SectionTab tab;

        /**
         * Keeps the tab typed so callers avoid casting itemView.
         */
        public SectionTabHolder(@NonNull final SectionTab itemView) {
            super(itemView);
            this.tab = itemView;
        }
    }
}
