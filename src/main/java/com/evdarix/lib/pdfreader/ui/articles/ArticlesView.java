package com.evdarix.lib.pdfreader.ui.articles;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.threading.DisplayMetricsHolder;
import com.evdarix.lib.pdfreader.threading.WeakSet;
import com.evdarix.lib.pdfreader.articles.Article;
import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.PdfReaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * PdfReader list of articles.
 * Handles display of a list of articles.
 * Each article is displayed as an item. If {@link ArticlesView#useMaterials} is true, articles are grouped under page items,
 * otherwise under rubric items.
 */
public class ArticlesView extends RecyclerView {

    /**
     * Tag for logging.
     */
    @NonNull
    public static final String TAG = ArticlesView.class.getSimpleName();


    /**
     * List of entries. Each entry is an item. It is the data backend for the adapter.
     */
    @NonNull
    public final List<ListEntry> entries = new ArrayList<>();

    /**
     * WeakSet of all article holders
     */
    @NonNull
    public final WeakSet<ArticleItemHolder> holders = new WeakSet<>();

    /**
     * Reader providing the summary, the materials and the activity.
     */
    @NonNull
    public final PdfReader reader;

    /**
     * Whether articles are grouped under page items (true) or under rubric items (false).
     */
    public boolean useMaterials = true;

    public ArticlesView(@NonNull Context context, @NonNull PdfReader reader, boolean useMaterials) {
        super(context);

        this.reader = reader;
        this.useMaterials = useMaterials;

        setBackgroundColor(0xffffffff);
        buildEntries();
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        final RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return entries.size();
            }

            @Override
            public int getItemViewType(int position) {
                return entries.get(position).type;
            }

            @Override
            @NonNull
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder;
                // Type 0 is a page or rubric header; every other type is an article.
                if (viewType == 0) {
                    holder = new PageItemHolder(new PageItemView(getContext()));
                } else {
                    holder = new ArticleItemHolder(new ArticleItemView(getContext()));
                    // Only article holders are tracked. scrollToItem and onMeasure walk this set
                    // to refresh highlights, and the weak references let recycled-away holders be
                    // collected.
                    holders.add((ArticleItemHolder) holder);
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof PageItemHolder) {
                    PageItemHolder.getItem((PageItemHolder) holder).bindEntry(entries.get(position));
                } else {
                    ArticleItemHolder.getItem((ArticleItemHolder) holder).bindEntry(entries.get(position));
                }
            }
        };
        setAdapter(adapter);
    }

    /**
     * Returns the list index of this article, compared by id, or -1 if it is not listed.
     */
    @IntRange(from = -1)
    public final int indexOf(@NonNull Article article) {
        for (ListEntry entry : entries) {
            // Headers and entries without data are skipped. Articles match on id, not identity, so
            // an equal-id copy still finds its row.
            if (entry.data != null && entry.type == 1 && ((Article) entry.data).getId().equals(article.getId())) {
                return entry.position;
            }
        }
        return NO_POSITION;
    }

    /**
     * Retrieve material from reader at given index.
     *
     * @param index One-based index of the page.
     * @return The page from reader. Null if reader has no material.
     */
    @Nullable
    public final Page getMaterialAt(int index) {
        // Converts the one-based page index to the material's zero-based index, e.g. 3 reads
        // material page 2.
        return reader.getMaterial() != null ? reader.getMaterial().getPage(index - 1) : null;
    }

    /**
     * Creates entries, mostly article items, separated by page items when the first page of the articles changes.
     * If {@link #useMaterials} is false, articles are separated by rubric items when the rubric changes.
     */
    public final void buildEntries() {
        // Blank or null rubrics never start a header, so such articles stay under the previous
        // rubric. Rubric comparison ignores case, so "News" followed by "NEWS" adds no new header.
        String lastRubric = "";
        int lastIndex = -1;
        // A missing summary or a null article array leaves the list empty.
        Article[] articles = reader.getSummary() != null ? reader.getSummary().getArticles() : null;
        if (articles != null) {
            for (Article article : articles) {
                // A page that failed to load still counts as the last page seen.
                int index = lastIndex;
                try {
                    if (useMaterials) {
                        index = article.getFirstPage();
                        if (index != lastIndex) {
                            // A null material still adds a header entry, so it keeps its slot in
                            // the list.
                            final Page page = getMaterialAt(index);
                            // Each entry's position is its index in entries at the moment it is
                            // added. bindEntry and indexOf rely on position always matching the
                            // list index.
                            entries.add(new ListEntry(entries.size(), 0, page));
                            lastIndex = index;
                        }
                    } else if (!TextUtils.isEmpty(article.getRubric()) && !lastRubric.equalsIgnoreCase(article.getRubric())) {
                        lastRubric = article.getRubric();
                        entries.add(new ListEntry(entries.size(), 0, lastRubric));
                    }

                    // Only reached if the header step did not throw, so a header is never followed
                    // by a half-added article.
                    entries.add(new ListEntry(entries.size(), 1, article));
                } catch (Throwable e) {
                    e.printStackTrace();
                    // If getFirstPage succeeded but loading the page failed, the new page is
                    // recorded as seen. Later articles on that page then do not retry the header.
                    // The failing article itself is not listed, so indexOf returns -1 for it.
                    lastIndex = index;
                }
            }
        }
    }

    /**
     * Scrolls the list to the given article.
     *
     * @param article The article to scroll to.
     */
    public void scrollToItem(@NonNull Article article, boolean smoothScroll) {
        if (getAdapter() == null) {
            return; // Probably being destroyed.
        }

        // Highlights are refreshed before the lookup, so they update even when the article is not
        // listed.
        for (ArticleItemHolder holder : holders) {
            ArticleItemHolder.getItem(holder).updateHighlight();
        }

        final int index = indexOf(article);
        if (index == NO_POSITION) {
            return;
        }

        // When the target is at or above the first fully visible row, the list scrolls one row
        // higher so the row above it, often its header, shows too. Example: target 5 with first
        // visible row 8 scrolls to 4. If no row is fully visible, the position is -1 and the
        // target is scrolled to directly. Position 0 has no row above it.
        if (index <= ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition() && index > 0) {
            if (smoothScroll) {
                smoothScrollToPosition(index - 1);
            } else {
                scrollToPosition(index - 1);
            }
        } else {
            if (smoothScroll) {
                smoothScrollToPosition(index);
            } else {
                scrollToPosition(index);
            }
        }
    }

    /**
     * Scrolls smoothly the list to the given article.
     *
     * @param article The article to scroll to.
     */
    public void smoothScrollToItem(@NonNull Article article) {
        scrollToItem(article, true);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Once the reader is closed, detaching the adapter stops any further binding against it.
        if (reader.isClosed()) {
            setAdapter(null);

            super.onMeasure(widthSpec, heightSpec);
            return;
        }

        // Each measure pass re-applies the highlight, so the current article stays marked after
        // layout changes.
        for (ArticleItemHolder holder : holders) {
            ArticleItemHolder.getItem(holder).updateHighlight();
        }

        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Entry in the list.
     * Either a page or rubric item (type=0) or an article item (type=1). Page items are added before articles whose first page differs from the previous one.
     */
    public static class ListEntry {
        /**
         * 0 for a page or rubric header, 1 for an article; also used as the adapter view type.
         */
        public int type;
        /**
         * Index of this entry in entries.
         */
        public int position;

        /**
         * Data of entry. Page or rubric String if type=0, Article if type=1.
         */
        @Nullable
        public Object data;

        public ListEntry(int position, int type, @Nullable Object data) {
            this.type = type;
            this.data = data;
            this.position = position;
        }
    }

    /**
     * A ViewHolder for ArticleItemView instances.
     */
    public static class ArticleItemHolder extends RecyclerView.ViewHolder {

        /**
         * Instance of {@link ArticleItemView}
         */
        @NonNull
        public ArticleItemView item;

        public ArticleItemHolder(@NonNull ArticleItemView itemView) {
            super(itemView);
            item = itemView;
        }

        public static ArticleItemView getItem(ArticleItemHolder holder) {
            return holder.item;
        }
    }

    /**
     * A ViewHolder for PageItemView instances.
     */
    public static class PageItemHolder extends RecyclerView.ViewHolder {

        /**
         * Instance of {@link PageItemView}
         */
        @NonNull
        public final PageItemView item;

        public PageItemHolder(@NonNull PageItemView itemView) {
            super(itemView);
            item = itemView;
        }

        public static PageItemView getItem(PageItemHolder holder) {
            return holder.item;
        }
    }

    /**
     * View used to display an article. Adapts title, appearance, and click listeners to given data entry.
     */
    public class ArticleItemView extends FrameLayout implements View.OnClickListener {

        /**
         * Inner padding for the content.
         */
        public final int padding = Math.round(15f * DisplayMetricsHolder.getMetrics().density);

        /**
         * Size of upper divider. Upper divider indicates page change above.
         */
        public final int barHeight = Math.round(10 * 0.5f * DisplayMetricsHolder.getMetrics().density);

        /**
         * Width measured at last call of {@link #onMeasure(int, int)}
         */
        public int measuredWidth = -1;

        /**
         * Height measured at last call of {@link #onMeasure(int, int)}
         */
        public int measuredHeight = -1;

        /**
         * Current article.
         */
        @Nullable
        public Article material;

        /**
         * View displaying a gradient background when the upper divider should be displayed.
         * Upper divider indicates page change above.
         * Used to highlight the page change
         */
        @NonNull
        public final View gradientView = new View(getContext());

        /**
         * Title of the article.
         */
        @NonNull
        public final TextView titleView;

        /**
         * Right divider to separate items.
         */
        @NonNull
        public final View rightDivider;

        /**
         * Bottom divider to separate items.
         */
        @NonNull
        public final View bottomDivider;

        /**
         * Whether the bottom divider is inset by the padding.
         * This is the case when the next entry is an article entry.
         */
        public boolean nextIsPage;

        public ArticleItemView(@NonNull Context context) {
            super(context);

            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xffececec, 0xfffafafa});
            gradientView.setBackground(gd);
            gradientView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
            addView(gradientView);

            titleView = new TextView(getContext());
            titleView.setTextSize(13f);
            titleView.setBackgroundColor(0x00000000);
            titleView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            titleView.setLineSpacing(0f, 1.1f);
            titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(titleView);

            bottomDivider = new View(getContext());
            bottomDivider.setBackgroundColor(0xffdddddd);
            bottomDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            addView(bottomDivider);

            rightDivider = new View(getContext());
            rightDivider.setBackgroundColor(0xffececec);
            rightDivider.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(rightDivider);

            setOnClickListener(this);
        }

        /**
         * Verifies whether this article holder is the current article holder.
         * If so, highlight it.
         */
        public void updateHighlight() {
            if (reader.isClosed()) {
                return;
            }

            PdfReaderActivity activity = reader.getActivity();
            if (activity == null) {
                return;
            }

            Article currentArticle = activity.getCurrentArticle();

            // Compared by id. With no activity article or no bound article, the row is drawn
            // unselected.
            if (material != null && currentArticle != null && currentArticle.getId().equals(material.getId())) {
                setBackgroundColor(0xffdfdfdf);
                titleView.setTextColor(0xff666666);
                ((GradientDrawable) gradientView.getBackground()).setColors(new int[]{0xffcccccc, 0xffdfdfdf});
            } else {
                setBackgroundColor(0xfffafafa);
                titleView.setTextColor(0xff888888);
                ((GradientDrawable) gradientView.getBackground()).setColors(new int[]{0xffececec, 0xfffafafa});
            }
        }

        /**
         * Sets the article and displays its title.
         *
         * @param data The article to display.
         */
        public void bindMaterial(@NonNull Article data) {
            material = data;
            titleView.setText(data.getTitle());
            // Marks the cached width as stale after new content.
            measuredWidth = -1;
        }

        /**
         * Update UI and backend according to entry
         *
         * @param entry The entry.
         */
        public void bindEntry(@NonNull ListEntry entry) {
            if (reader.isClosed()) {
                return;
            }

            // An entry without data returns here and keeps whatever the view showed before.
            if (entry.data != null) {
                bindMaterial((Article) entry.data);
            } else {
                return;
            }

            // The gradient bar shows only directly under a header, marking the start of a page or
            // rubric. It is made invisible rather than gone, so it does not affect placement.
            if (entry.position > 0 && entries.get(entry.position - 1).type == 0) {
                gradientView.setVisibility(View.VISIBLE);
            } else {
                gradientView.setVisibility(View.INVISIBLE);
            }
            // The last entry has no divider below it.
            if (entry.position < entries.size() - 1) {
                bottomDivider.setVisibility(View.VISIBLE);
                nextIsPage = entries.get(entry.position + 1).type != 0;
            } else {
                bottomDivider.setVisibility(View.INVISIBLE);
                nextIsPage = false;
            }
            updateHighlight();
        }

        @Override
        public void onClick(@NonNull View view) {
            PdfReaderActivity activity = reader.getActivity();
            if (activity == null) {
                return;
            }
            // On phones, showArticles is called after showArticle.
            if (DisplayMetricsHolder.isPhone(activity)) {
                activity.showArticle(material, false);
                activity.showArticles();
            } else {
                activity.showArticle(material, true);
            }
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            if (reader.isClosed()) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }

            measuredWidth = MeasureSpec.getSize(widthSpec);
            // The title gets the full width minus padding on both sides, e.g. 1080 - 2*30 = 1020px
            // at density 2.
            titleView.getLayoutParams().width = measuredWidth - (padding * 2);
            measureChild(titleView, widthSpec, heightSpec);
            // Height is the title plus padding above and below, so long titles grow the row.
            measuredHeight = (padding * 2) + titleView.getMeasuredHeight();
            // FrameLayout lays every child out at the top-left, so children are placed by setting
            // their position.
            titleView.setX(padding);
            titleView.setY(padding);

            if (nextIsPage) {
                bottomDivider.getLayoutParams().width = measuredWidth - (padding * 2);
                bottomDivider.setX(padding);
            } else {
                bottomDivider.getLayoutParams().width = measuredWidth;
                bottomDivider.setX(0f);
            }
            // Dividers sit on the last pixel row and column of the item.
            bottomDivider.setY(measuredHeight - 1);
            rightDivider.setX(measuredWidth - 1);
            rightDivider.getLayoutParams().height = measuredHeight;
            // Measures the children with the layout params set above. The size is then overridden
            // with the computed one.
            super.onMeasure(widthSpec, heightSpec);
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }

    /**
     * A header view (page or rubric) in the articles list.
     * Adapts displayed data according to entry.
     */
    public class PageItemView extends FrameLayout implements View.OnClickListener {

        /**
         * Inner padding for the content.
         */
        public final int padding = Math.round(12 * 1.5f * DisplayMetricsHolder.getMetrics().density);


        /**
         * Width measured at last call of {@link #onMeasure(int, int)}
         */
        public int measuredWidth = -1;

        /**
         * Height measured at last call of {@link #onMeasure(int, int)}
         */
        public int measuredHeight = -1;

        /**
         * The label of the page.
         */
        @NonNull
        public final TextView label;

        /**
         * Divider to separate items.
         */
        @NonNull
        public final View divider;

        /**
         * The first article of this page.
         * Onclick will lead to this position.
         */
        @Nullable
        public Article page;

        public PageItemView(@NonNull Context context) {
            super(context);

            setBackgroundColor(0xffffffff);

            label = new TextView(getContext());
            label.setTextSize(15f);
            label.setTextColor(0xff000000);
            label.setBackgroundColor(0x00000000);
            label.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(label);

            divider = new View(getContext());
            divider.setBackgroundColor(0xffdddddd);
            divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            addView(divider);

            setOnClickListener(this);
        }

        /**
         * Sets the title of the view as page number.
         *
         * @param data Page to extract the label from.
         */
        public void bindPageNumber(@NonNull Page data) {
            // A null locale applies no localization to the format.
            label.setText(String.format((Locale) null, "%s %s", getContext().getString(R.string.reader_legacy_page), data.getLabel()));
            measuredWidth = -1;
        }

        /**
         * Update UI and backend according to entry
         *
         * @param entry The entry.
         */
        public void bindEntry(@NonNull ListEntry entry) {
            if (reader.isClosed()) {
                return;
            }

            if (entry.data != null) {
                if (entry.data instanceof Page) {
                    bindPageNumber((Page) entry.data);
                } else {
                    // Any non-Page data is treated as a rubric title.
                    bindTitle((String) entry.data);
                }
            } else {
                return;
            }
            // The click target is the first article after this header. If a header directly
            // follows this one, the article found belongs to that later header, and it is null
            // when no article follows.
            page = null;
            for (int i = entry.position + 1; i < entries.size(); i++) {
                final ListEntry nextEntry = entries.get(i);
                if (nextEntry.type == 1) {
                    page = (Article) nextEntry.data;
                    break;
                }
            }
        }

        /**
         * Sets the title.
         */
        public void bindTitle(@NonNull String title) {
            label.setText(title);
            measuredWidth = -1;
        }

        @Override
        public void onClick(@NonNull View view) {
            final PdfReaderActivity activity = reader.getActivity();
            if (page != null && activity != null) {
                if (DisplayMetricsHolder.isPhone(activity)) {
                    activity.showArticle(page, false);
                    activity.showArticles(); // And show articles
                } else {
                    activity.showArticle(page, true);
                }
            }
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            if (reader.isClosed()) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }

            measuredWidth = MeasureSpec.getSize(widthSpec);
            label.getLayoutParams().width = measuredWidth - (padding * 2);
            // Header height is fixed to PdfReaderView.articlesTopOffset and does not depend on the
            // label text.
            measuredHeight = PdfReaderView.articlesTopOffset;

            label.setX(padding);
            // The label sits slightly above the full padding, e.g. round(36 * 0.84) = 30px from
            // the top at density 2.
            label.setY(Math.round(padding * 0.84f));

            divider.setY(measuredHeight - 1);

            super.onMeasure(widthSpec, heightSpec);
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }
}
