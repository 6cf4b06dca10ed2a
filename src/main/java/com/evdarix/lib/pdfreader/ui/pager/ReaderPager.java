/*
 * Pages through the reader's material with a ViewPager whose items are PageViews, showing one page
 * per position or, in two-page mode, the cover alone at position 0 followed by pairs. The adapter
 * builds a PageView for a position, tags it with "item:" and the position, and tracks it in
 * pageViews; destroyItem and recycle release views through execute. positionToPage and
 * pageToPosition convert between page indices and pager positions. showPage reports page numbers
 * to the stats listener and updates which tracked view shows its zoom tiles.
 */
package com.evdarix.lib.pdfreader.ui.pager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.threading.DisplayMetricsHolder;
import com.evdarix.lib.pdfreader.ui.page.PageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReaderPager extends ViewPager {

    @NonNull
    public static final String simpleName = ReaderPager.class.getSimpleName();

    @NonNull
    public final PdfReader reader;
    /**
     * PageViews added when instantiated and removed when destroyed; used for zoom resets,
     * visibility updates and recycling.
     */
    @NonNull
    public final Set<PageView> pageViews = new HashSet<>();
    public final boolean twoPageMode;

    /**
     * All material pages in order; their count drives getCount and the clamping in positionToPage.
     */
    public List<Object> items = new ArrayList<>();

    public ReaderPager(
            @NonNull final Context context,
            @NonNull final PdfReader reader,
            final boolean twoPageMode,
            final int pageIndex
    ) {
        super(context);
        this.twoPageMode = twoPageMode;
        this.reader = reader;
        init(pageIndex);
    }

    public final void init(final int pageIndex) {
        // Without material the pager stays empty: no items, no adapter and no current item.
        if (reader.getMaterial() == null) {
            return;
        }
        items.addAll(Arrays.asList(reader.getMaterial().getPages()));
        setBackgroundColor(Color.BLACK);
        // Keeps two positions on each side alive, so with pairs up to ten pages may be held around
        // the current one.
        setOffscreenPageLimit(2);
        setPageMargin(Math.round(DisplayMetricsHolder.getMetrics().density * 5.0F));

        setAdapter(new PagerAdapter() {

            @NonNull
            @Override
            public Object instantiateItem(
                    @NonNull final ViewGroup container,
                    final int position
            ) {
                final Page page = reader.getMaterial().getPage(positionToPage(position));
                final Page nextPage = reader.getMaterial().getPage(positionToPage(position) + 1);

                // Position 0 in two-page mode falls through to a single cover view.
                if (twoPageMode && position > 0 && page != null && nextPage != null) {
                    final PageView pageView = new PageView(getContext(), reader, page, nextPage);
                    pageView.setTag("item:" + position);
                    container.addView(pageView);
                    pageViews.add(pageView);
                    return pageView;
                }
                if (page != null) {
                    final PageView pageView = new PageView(getContext(), reader, page);
                    pageView.setTag("item:" + position);
                    container.addView(pageView);
                    pageViews.add(pageView);
                    return pageView;
                }
                if (nextPage != null) {
                    final PageView pageView = new PageView(getContext(), reader, nextPage);
                    pageView.setTag("item:" + position + "1");
                    container.addView(pageView);
                    pageViews.add(pageView);
                    return pageView;
                }

                return new PageView(getContext(), reader, Page.emptyPage(reader.getMaterial()));
            }

            @Override
            public void destroyItem(
                    @NonNull final ViewGroup container,
                    final int position,
                    @NonNull final Object item) {
                final PageView pageView = (PageView) item;
                pageViews.remove(pageView);
                container.removeView(pageView);
                // Releases the view's layers and turns its pending image loads into no-ops.
                pageView.execute();
            }

            @Override
            public int getCount() {
                if (twoPageMode) {
                    // One cover position plus pairs: 5 pages give 3 positions (0, then 1 and 2,
                    // then 3 and 4), while 6 pages give 4, the last holding page 5 alone.
                    return (items.size() / 2) + 1;
                }
                return items.size();
            }

            @Override
            public boolean isViewFromObject(
                    @NonNull final View view,
                    @NonNull final Object item
            ) {
                return view == item;
            }

        });

        setCurrentItem(pageToPosition(pageIndex));
    }

    public int positionToPage(final int position) {
        if (reader.getMaterial() == null) {
            return 0;
        }
        if (twoPageMode) {
            // The first position shows the cover alone, later ones show page pairs.
            if (position <= 0) {
                return 0;
            }

            // Positions past the last pair map to items.size(), one beyond the last index.
            if (position > (items.size() / 2)) {
                return items.size();
            }

            // Position p starts at page 2p - 1, so position 2 shows pages 3 and 4.
            return (position * 2) - 1;
        } else {
            if (position <= 0) {
                return 0;
            }
            if (position > items.size() - 1) {
                return items.size() - 1;
            }
            return position;
        }
    }

    public int pageToPosition(final int pageIndex) {
        // In two-page mode this is (index + 1) / 2, so page 0 maps to 0, pages 1 and 2 to 1, and
        // pages 3 and 4 to 2; no clamping is applied.
        int position = pageIndex;
        if (twoPageMode) {
            position += 1;
            position /= 2;
        }

        return position;
    }


    public boolean isTwoPageMode(){
        return twoPageMode;
    }
    /**
     * Resets views zoomed past 1 to scale 1, without animation, once their left edge is more than
     * one pager width from the scroll position.
     */
    public void resetOffscreenZoom() {
        for (final PageView view : pageViews) {
            if (view.getScale() > 1) {
                final float offset = view.getLeft() - getScrollX();
                if (offset < -getWidth() || offset > getWidth()) {
                    view.setScale(1.0f, false);
                }
            }
        }
    }

    @Nullable
    public PageView getCurrentZoomView() {
        // Relies on the "item:" tag set in instantiateItem.
        return findViewWithTag("item:" + getCurrentItem());
    }

    public void setCurrentPage(final int page, final boolean animate) {
        setCurrentItem(pageToPosition(page), animate);
    }

    public void showPage(@NonNull final Page page) {
        final int pageIndex = page.getIndex();

        final StatsListener statsListener = reader.getStatsListener();
        // Stats are reported only when a listener is set.
        if (statsListener != null) {
            // Page numbers reported to stats are 1-based; in two-page mode the following page is
            // reported as well, except after the cover, which is shown alone.
            statsListener.onMoveToPageNumber(reader, page.getIndex() + 1);
            if (isTwoPageMode() && pageIndex > 0) {
                statsListener.onMoveToPageNumber(reader, page.getIndex() + 2);
            }
        }

        // Every tracked view, including offscreen ones, re-checks whether it holds the current
        // page.
        for (final PageView pageView : pageViews) {
            pageView.updateVisibility(pageIndex);
        }
    }


    public void recycle() {
        // Releases every tracked PageView and then forgets them.
        for (final PageView pageView : pageViews) {
            pageView.execute();
        }
        pageViews.clear();
    }

}
