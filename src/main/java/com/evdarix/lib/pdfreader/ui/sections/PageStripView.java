/*
 * Shows a PDF's pages as a horizontal strip: one fixed thumb for the first page (or the last when
 * right-to-left) beside a horizontally scrolling RecyclerView of the other pages. The child views
 * are created on the first measure that sees a size change. layoutChildren then sizes both
 * children, re-lays out every registered thumb and scrolls to the activity's current page. Each
 * PageThumbView shows a white placeholder sized to its page, loads the thumbnail bitmap through
 * Glide into a ThumbnailTarget, retries failed loads after a delay, and draws a border that marks
 * the current page (both halves of a spread in double-page mode). Clicking a thumb opens its page.
 */
package com.evdarix.lib.pdfreader.ui.sections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.drawable.SizedColorDrawable;
import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.pages.PdfMaterial;
import com.evdarix.lib.pdfreader.threading.DisplayMetricsHolder;
import com.evdarix.lib.pdfreader.threading.WeakSet;

public class PageStripView extends FrameLayout {

    private static final String TAG = PageStripView.class.getSimpleName();

    @Nullable
    private final PdfReader reader;
    private final int spacing;

    @Nullable
    private PageThumbView currentPageView;
    @Nullable
    private RecyclerView thumbnailList;
    /**
     * Every holder the adapter creates is added here, so that layoutChildren and
     * scrollToCurrentPage can re-lay out and re-border each thumb the list has made.
     */
    private final @NonNull WeakSet<PageHolder> holders = new WeakSet<>();

    /**
     * Last measured size, zero at first, so the first non-zero measure counts as a change and
     * builds the views; thumbs read viewHeight to size themselves.
     */
    private int viewWidth, viewHeight;

    public PageStripView(@NonNull final Context context, @Nullable final PdfReader _reader) {
        super(context);

        reader = _reader;
        // Two dp in pixels, used as the gap and frame width; at density 3 this is 6 px.
        spacing = Math.round(DisplayMetricsHolder.getMetrics().density * 2f);
    }

    @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Once the reader is closed or absent, detaching the adapter stops further page binding
        // while the measure still completes.
        if ((thumbnailList != null) && ((reader == null) || reader.isClosed())) {
            thumbnailList.setAdapter(null);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int previousViewWidth = viewWidth,
                previousViewHeight = viewHeight;

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if ((viewWidth != previousViewWidth) || (viewHeight != previousViewHeight)) {
            // The first pass is run twice because the left-to-right branch computes the list width
            // from the list's X, and that X is only set at the end of the previous pass.
            if (thumbnailList == null) {
                initViews();
                layoutChildren(widthMeasureSpec, heightMeasureSpec);
            }

            layoutChildren(widthMeasureSpec, heightMeasureSpec);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void initViews() {
        if (reader == null) { return; }

        final PdfMaterial material = reader.getMaterial();
        if (material == null) { return; }

        currentPageView = new PageThumbView(getContext());
        // The fixed view holds page 0, or the last page when the material reads right to left.
        currentPageView.bindPage(material.getPage(material.isRightToLeft() ? material.getPages().length - 1 : 0));

        thumbnailList = new RecyclerView(getContext());
        thumbnailList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        //Make adapter
        thumbnailList.setAdapter(new RecyclerView.Adapter<PageHolder>() {

            @Override public int getItemCount() {
                // One page lives in the fixed view, so the list holds all the others.
                return material.getPages().length - 1;
            }

            @Override public @NonNull PageHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
                final PageHolder pageHolder = new PageHolder(new PageThumbView(getContext()));
                holders.add(pageHolder);
                return pageHolder;
            }

            @Override public void onBindViewHolder(@NonNull final PageHolder holder, final int position) {
                // Left to right, position 0 is page 1; right to left, position 0 is page 0 and the
                // last page is fixed. With 5 pages, positions 0..3 map to pages 1..4 or to pages
                // 0..3.
                holder.getThumbView().bindPage(material.getPage(position + (!material.isRightToLeft() ? 1 : 0)));
            }
        });

        // Added after the list, so FrameLayout draws the fixed view on top of any list content it
        // overlaps.
        addView(thumbnailList);
        addView(currentPageView);
    }

    @SuppressWarnings("SuspiciousNameCombination") private void layoutChildren(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (currentPageView != null) {
            // Measuring first lets the fixed thumb run its own layoutContents, which sets the
            // width that the list geometry below reads.
            measureChild(currentPageView, widthMeasureSpec, heightMeasureSpec);
        }

        if (thumbnailList != null) {
            thumbnailList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            if ((currentPageView != null) && (reader != null)) {
                final PdfMaterial material = reader.getMaterial();
                if ((material != null) && material.isRightToLeft()) {
                    // Right to left, the list takes the width left after the fixed view and the
                    // gap, and the fixed view sits just past it. With viewWidth 1000, fixed width
                    // 120 and spacing 6, the list is 874 wide and the fixed view is at x 874.
                    thumbnailList.getLayoutParams().width = viewWidth - currentPageView.getLayoutParams().width - spacing;
                    thumbnailList.setX(0);
                    currentPageView.setX(thumbnailList.getLayoutParams().width);
                }
                else {
                    // Left to right, the list starts at the fixed view's width minus spacing. With
                    // the same numbers the list moves to x 114, and the next pass makes it 886
                    // wide.
                    thumbnailList.getLayoutParams().width = viewWidth - Math.round(thumbnailList.getX());
                    thumbnailList.setX(currentPageView.getLayoutParams().width - spacing);
                }
            }
        }


        // Thumb sizes derive from viewHeight, so each registered thumb must be re-laid out after a
        // resize.
        for (final PageStripView.PageHolder holder : holders) {
            holder.getThumbView().layoutContents();
        }


        if ((reader != null) && (reader.getActivity() != null)) {
            final Page page = reader.getActivity().getCurrentPage();
            if (page != null) { scrollToCurrentPage(page); }
        }
    }

    public void scrollToCurrentPage(@NonNull final Page page) {
        if ((thumbnailList == null) ||
                (thumbnailList.getAdapter() == null) ||
                (currentPageView == null) ||
                (reader == null) ||
                (reader.getMaterial() == null)) { return; }

        final int pageIndex = page.getIndex();

        currentPageView.updateBorder();
        currentPageView.requestLayout();
        for (final PageStripView.PageHolder holder : holders) {
            holder.getThumbView().updateBorder();
            holder.getThumbView().requestLayout();
        }

        // Converts the page index to a list position. In single-page mode this is index minus one
        // (index 4 gives 3, index 0 gives 0). In double-page mode pages pair as (1,2), (3,4) and
        // so on: an odd index or the last page gives index minus one, and an even index above 1
        // gives index minus two. So index 3 and index 4 both give 2, the position of the spread's
        // left page.
        int currentScrollPage = 0;
        if (!reader.getConfiguration().isDoublePage()) {
            currentScrollPage = pageIndex > 0 ? pageIndex - 1 : 0;
        }
        else {
            if (pageIndex > 1) {
                if(pageIndex == reader.getMaterial().getPages().length-1 || pageIndex%2 == 1){//Last page or impair page
                    currentScrollPage = pageIndex - 1;
                }
                else{
                    currentScrollPage = pageIndex - 2;
                }
            }
        }

        // Scrolling forward targets one item past the computed one, capped at the page count minus
        // one, so the spread's second page also comes into view. Otherwise the computed position
        // itself is scrolled into view.
        if (((LinearLayoutManager)thumbnailList.getLayoutManager()).findFirstCompletelyVisibleItemPosition() < currentScrollPage) {
            thumbnailList.smoothScrollToPosition(Math.min(reader.getMaterial().getPages().length - 1, currentScrollPage + 1));
        }else {
            thumbnailList.smoothScrollToPosition(currentScrollPage);
        }
    }

    /**
     * Holds one PageThumbView, so that bound thumbs can be reached from the holders set.
     */
    private static class PageHolder extends RecyclerView.ViewHolder {

        private @NonNull final PageThumbView thumbView;

        private PageHolder(@NonNull final PageThumbView _view) {
            super(_view);
            thumbView = _view;
        }

        public @NonNull PageThumbView getThumbView() {
            return thumbView;
        }
    }

    /**
     * One thumbnail cell: a border view behind the page image, with a page label below it, all
     * positioned by hand in layoutContents.
     */
    private class PageThumbView extends FrameLayout implements OnClickListener {

        private final @NonNull View border;
        private final @NonNull ImageView image;
        private final @NonNull TextView label;

        /**
         * Eight dp of top padding and 24 dp reserved for the label.
         */
        private final int padding = Math.round(DisplayMetricsHolder.getMetrics().density * 8);
        private final int labelHeight = Math.round(DisplayMetricsHolder.getMetrics().density * 24);
        /**
         * Starts at -1, so the first measure always differs and triggers layoutContents.
         */
        private int lastWidth = -1, lastHeight = -1;

        private @Nullable Page page;
        private @Nullable SimpleTarget<Bitmap> imageTarget;

        /**
         * Retry budget for failed thumbnail loads, reset on each bindPage.
         */
        private int loadRetries = 3;

        @SuppressWarnings("deprecation") public PageThumbView(@NonNull final Context context) {
            super(context);

            setBackgroundColor(0x00000000);
            // MATCH_PARENT params are set up front because layoutContents writes their width
            // directly.
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            border = new View(getContext());
            // The border view's fill shows through the image's padding as a frame.
            border.setBackgroundColor(0xFFDDDDDD);
            border.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(border);

            image = new ImageView(getContext());
            // FIT_XY stretches the bitmap over the whole image view, whose box layoutContents
            // sizes to the page's aspect ratio.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setBackgroundColor(0x00000000);
            addView(image);

            label = new TextView(getContext());
            label.setTextColor(0xFF000000);
            label.setTypeface(Typeface.SANS_SERIF);
            label.setTextSize(10);
            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            addView(label);

            setOnClickListener(this);
        }

        /* package */ void layoutContents() {
            if (page == null) { return; }
            final int roundedMarginPx = Math.round(DisplayMetricsHolder.getMetrics().density * 6f);

            final int verticalSpacing = spacing;
            // Image height is the strip height minus gaps, label and padding. At density 3 with
            // viewHeight 300: 300 - 12 - 72 - 24 = 192. A 600x800 page then gets width 144.
            final int height = viewHeight - (verticalSpacing * 2) - labelHeight - padding;
            final int width = Math.round(height * page.getWidth() * 1f / page.getHeight());

            image.setY(padding);
            image.getLayoutParams().height = height + verticalSpacing * 2;

            // Page 0 stands alone: it gets a left margin and a frame on all four sides. In the
            // example the cell is 18 + 144 + 12 = 174 wide.
            if (page.getIndex() == 0) {
                getLayoutParams().width = roundedMarginPx + width + verticalSpacing * 2;
                image.getLayoutParams().width = width + verticalSpacing * 2;
                image.setX(roundedMarginPx);
                image.setPadding(spacing, spacing, spacing, spacing);
            }
            else {
                int leftPadding = 0;
                // Page 1 gets an extra left gap of margin plus spacing minus one, set apart from
                // the fixed page 0; the last page gets an extra margin.
                if (page.getIndex() == 1) {
                    leftPadding += roundedMarginPx + spacing-1;
                }
                else if (reader != null && reader.getMaterial() != null && page.getIndex() == reader.getMaterial().getPages().length - 1) {
                    leftPadding += roundedMarginPx;
                }

                // Like the cover, the last page stands alone and is framed on all sides.
                if (reader != null && reader.getMaterial() != null && page.getIndex() == reader.getMaterial().getPages().length - 1) {
                    getLayoutParams().width = leftPadding + roundedMarginPx + width + verticalSpacing * 2;
                    image.getLayoutParams().width = width + verticalSpacing * 2;
                    image.setX(roundedMarginPx);
                    image.setPadding(spacing, spacing, spacing, spacing);
                }
                else {
                    // Inner pages add only one spacing. In double-page mode an odd index is a
                    // spread's left half, with no right padding. An even index is the right half
                    // at x 0 with no left padding, so the two pictures meet edge to edge.
                    getLayoutParams().width = leftPadding + roundedMarginPx + width + spacing;
                    image.getLayoutParams().width = width + spacing;
                    if (reader.getConfiguration().isDoublePage()) {
                        if (page.getIndex() % 2 == 1) {
                            image.setX(leftPadding + roundedMarginPx);
                            image.setPadding(spacing, spacing, 0, spacing);
                        }
                        else {
                            image.setX(0);
                            image.setPadding(0, spacing, spacing, spacing);
                        }
                    }
                    else {
                        image.setX(leftPadding + roundedMarginPx);
                        image.setPadding(spacing, spacing, spacing, spacing);
                    }
                }

            }

            if (reader != null) {
                // The label is built from the page's own label and its one-based page number.
                label.setText(reader.getConfiguration().getRailwayPageLabelForOriginalLabel(page.getLabel(), page.getIndex() + 1));
            }

            label.setX(image.getX());
            // The label sits 8 dp below the picture and is as wide as the image box.
            label.setY(padding + height + Math.round(DisplayMetricsHolder.getMetrics().density * 8f));
            label.getLayoutParams().width = image.getLayoutParams().width;
            label.getLayoutParams().height = labelHeight - padding;

            // The border copies the image geometry, so it must be updated after the image has been
            // placed.
            updateBorder();
        }

        @SuppressWarnings("deprecation")
        public void bindPage(@Nullable final Page _page) {
            // Compares by identity, so rebinding the same page keeps the loaded bitmap and the
            // retry budget.
            if (_page == page) { return; }

            loadRetries = 3;
            page = _page;

            if (page != null) {
                // Each bind gets a new target tied to this page, so callbacks for an earlier page
                // can be recognised and ignored.
                imageTarget = new ThumbnailTarget(this, page);

                // A white placeholder with the page's dimensions keeps the cell blank until the
                // bitmap arrives.
                image.setImageDrawable(new SizedColorDrawable(0xFFFFFFFF, Math.round(page.getWidth()), Math.round(page.getHeight())));
                Glide.with(getContext()).asBitmap().load(page.getThumbUri()).into(imageTarget);

                layoutContents();
            }
        }

        /**
         * Does nothing until the reader, the page, the activity and the activity's current page
         * are all known.
         */
        private void updateBorder() {
            if (reader == null || page == null || reader.getActivity() == null || reader.getActivity().getCurrentPage() == null) { return; }

            final int pageIndex = reader.getActivity().getCurrentPage().getIndex();
            // In case of doublePage, border is highlighting both pages
            if ((pageIndex != page.getIndex()) && (!reader.getConfiguration().isDoublePage() ||
                    !((page.getIndex()%2 == 1 && pageIndex == page.getIndex()+1) || (page.getIndex()%2 == 0 && pageIndex == page.getIndex()-1)))) {
                // Not current: a light gray frame is drawn one pixel outside the picture, inside
                // the padding. A side with zero padding (a spread's inner edge) gets no offset, so
                // the halves join without a line.
                border.setBackgroundColor(Color.LTGRAY);
                border.setX(image.getX() + (image.getPaddingLeft() != 0? image.getPaddingLeft() - 1: 0));
                border.setY(image.getY() + image.getPaddingTop() - 1);
                border.getLayoutParams().width = image.getLayoutParams().width - (image.getPaddingLeft() != 0? image.getPaddingLeft() - 1: 0) - (image.getPaddingRight() != 0? image.getPaddingRight() - 1 : 0);
                // Height spans the picture plus one pixel above and one below.
                border.getLayoutParams().height = image.getLayoutParams().height - image.getPaddingTop() - image.getPaddingBottom() + 2;
            }
            else {
                // Current page, or its spread partner (odd p with p+1, even p with p-1): the
                // border fills the whole image box, so all the padding shows the selected color.
                // With current index 4, thumbs 4 and 3 are highlighted.
                border.setBackgroundColor(reader.getConfiguration().getSelectedPageBorderColor(getContext()));
                border.setX(image.getX());
                border.setY(image.getY());
                border.getLayoutParams().width = image.getLayoutParams().width;
                border.getLayoutParams().height = image.getLayoutParams().height;
            }
        }

        @Override public void onClick(final View v) {
            if ((reader == null) || (reader.getActivity() == null)) { return; }

            reader.getActivity().openPage(page, true);
        }

        @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // After the reader closes, the thumb only measures and does not lay out its contents.
            if ((reader == null) || reader.isClosed()) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            final int width = MeasureSpec.getSize(widthMeasureSpec),
                    height = MeasureSpec.getSize(heightMeasureSpec);

            // Contents are re-laid out only when the measured size changes.
            if ((width != lastWidth) || (height != lastHeight)) {
                lastWidth = width;
                lastHeight = height;
                layoutContents();
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }


        /**
         * A Glide target tied to one thumb and the page it was created for.
         */
        private class ThumbnailTarget extends SimpleTarget<Bitmap> {

            private final @NonNull PageThumbView pageThumbView;
            private final @NonNull Page page;

            private ThumbnailTarget(final @NonNull PageThumbView _pageThumbView, final @NonNull Page _page) {
                pageThumbView = _pageThumbView;
                page = _page;
            }

            @SuppressWarnings("deprecation")
            @Override public void onResourceReady(@NonNull final Bitmap _resource, @Nullable final Transition<? super Bitmap> transition) {
                // The bitmap is applied only if the thumb still shows this page, because a
                // recycled view may have been rebound since.
                if (pageThumbView.page == page) {
                    pageThumbView.image.setImageDrawable(new BitmapDrawable(pageThumbView.getResources(), _resource));
                }
            }

            @Override public void onLoadFailed(@Nullable final Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (pageThumbView.page == page) {
                    // Post-decrement from 3 allows three retries; the fourth failure stops. Each
                    // retry first asks the reader to free memory, then reloads after 1000 ms on
                    // the main thread.
                    if (pageThumbView.loadRetries-- > 0) {
                        if (reader != null) {
                            reader.freeMemoryIfPossible();
                        }

                        new Handler(Looper.getMainLooper()).postDelayed(new RetryRunnable(this), 1000);
                    }
                }
            }

            private class RetryRunnable implements Runnable {
                private final @NonNull ThumbnailTarget thumbnailTarget;

                public RetryRunnable(@NonNull final ThumbnailTarget _thumbnailTarget) {
                    thumbnailTarget = _thumbnailTarget;
                }

                @Override public void run() {
                    final Page currentPage = pageThumbView.page;
                    // The retry is skipped if the thumb has moved to another page, has no target,
                    // or the activity is gone or destroyed.
                    if ((currentPage != thumbnailTarget.page) ||
                            (pageThumbView.imageTarget == null) ||
                            (reader == null) ||
                            (reader.getActivity() == null) ||
                            reader.getActivity().isDestroyed()) { return; }

                    // Reloads into the thumb's current target, which a later bind of the same page
                    // may have replaced.
                    Glide.with(thumbnailTarget.pageThumbView.getContext()).asBitmap().load(pageThumbView.page.getThumbUri()).into(pageThumbView.imageTarget);
                }
            }
        }
    }
}
