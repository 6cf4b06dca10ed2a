/*
 * Shows article search results in a RecyclerView, with an optional footer row after them. The
 * owner fills it with setData or addData and turns the footer on while more pages exist. Binding
 * the footer tells the DataListener to load the next page. Clicks are passed to the
 * OnClickListener, and destroy cuts both listeners and the activity so that later binds and clicks
 * do nothing.
 */
package com.evdarix.mlks.core.ui.search.articles;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.KSDateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Article search results, one row per article, followed by a loading footer while more pages
 * can be asked for.
 */
public class SearchArticlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told when the footer is bound, so the next page can be loaded.
     */
    public interface DataListener {
        void onFooterVisible();
    }

    public interface OnClickListener {
        void onSearchArticleNewSearch();

        void onClickArticleSuggestion(String suggestion);

        void onCloseKeyboard();

        void onClickArticle(@NonNull SearchResult article);
    }

    /**
     * The view types tell rows apart by position: indexes below data.size() are articles, and the
     * one after them is the footer.
     */
    private static final int TYPE_ARTICLE = 0;
    private static final int TYPE_FOOTER = 1;

    public static class ArticleViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageCover;
        public final TextView textTitle;
        public final TextView textDate;
        public final TextView textArticleTitle;
        public final TextView textArticlePage;
        public final LinearLayout linearHighlights;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            imageCover = itemView.findViewById(R.id.imageCover);
            textTitle = itemView.findViewById(R.id.textTitle);
            textDate = itemView.findViewById(R.id.textDate);
            textArticleTitle = itemView.findViewById(R.id.textArticleTitle);
            textArticlePage = itemView.findViewById(R.id.textArticlePage);
            linearHighlights = itemView.findViewById(R.id.linearHighlights);
            // Download progress belongs to the issue screens; the rows only lead there.
            itemView.findViewById(R.id.textDownload).setVisibility(View.GONE);
            itemView.findViewById(R.id.buttonDownload).setVisibility(View.GONE);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Nullable
    private KSRootActivity activity;
    @Nullable
    private OnClickListener listener;
    @Nullable
    private DataListener dataListener;

    @NonNull
    private final List<SearchResult> data = new ArrayList<>();
    /**
     * The footer is counted as an item only while this flag is set.
     */
    private boolean footerVisible = false;

    public SearchArticlesAdapter(@NonNull KSRootActivity activity, @Nullable OnClickListener listener, @NonNull DataListener dataListener) {
        this.activity = activity;
        this.listener = listener;
        this.dataListener = dataListener;
    }

    /**
     * Replaces every row, so the whole list is redrawn.
     */
    public void setData(@NonNull List<SearchResult> results) {
        data.clear();
        data.addAll(results);
        notifyDataSetChanged();
    }

    public void addData(@NonNull List<SearchResult> results) {
        int start = data.size();
        data.addAll(results);
        // The new rows are inserted at the old end. With 10 rows and a footer, adding 5 inserts
        // positions 10 to 14, and the footer moves to position 15.
        notifyItemRangeInserted(start, results.size());
    }

    @NonNull
    public List<SearchResult> getData() {
        return data;
    }

    /**
     * The footer always sits at position data.size(). Only a real change is reported, so calling
     * this twice with the same value does not notify the list twice.
     */
    public void notifyFooterVisible(boolean visible) {
        if (footerVisible != visible) {
            footerVisible = visible;
            if (visible) {
                notifyItemInserted(data.size());
            } else {
                notifyItemRemoved(data.size());
            }
        }
    }

    /**
     * Drops the references the adapter holds. After this, footer binds trigger no load, clicks do
     * nothing and covers are cleared instead of loaded.
     */
    public void destroy() {
        activity = null;
        listener = null;
        dataListener = null;
    }

    @Override
    public int getItemCount() {
        return data.size() + (footerVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < data.size() ? TYPE_ARTICLE : TYPE_FOOTER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new FooterViewHolder(inflater.inflate(R.layout.search_article_item_footer, parent, false));
        }
        return new ArticleViewHolder(inflater.inflate(R.layout.search_article_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loading is triggered from the bind, so it fires each time the footer is bound, whether
        // it is shown for the first time or rebound.
        if (holder instanceof FooterViewHolder) {
            if (dataListener != null) {
                dataListener.onFooterVisible();
            }
            return;
        }

        final SearchResult result = data.get(position);
        ArticleViewHolder articleHolder = (ArticleViewHolder) holder;

        articleHolder.textTitle.setText(result.getMainTitle());
        Calendar calendar = Calendar.getInstance();
        // Clearing resets every field, including the time, so the date is midnight of the given
        // day. Calendar months start at 0, so a result month of 3 becomes index 2, which is March.
        calendar.clear();
        calendar.set(result.getYear(), result.getMonth() - 1, result.getDay());
        articleHolder.textDate.setText(KSDateFormatter.getInstance().format(calendar.getTime()));
        articleHolder.textArticleTitle.setText(result.getTitle());
        articleHolder.textArticlePage.setText(holder.itemView.getContext().getString(R.string.search_article_page, result.getStartPage()));

        // Rows are reused, so highlight views from a previous result are removed before new ones
        // are added.
        articleHolder.linearHighlights.removeAllViews();
        for (String highlight : result.getHighlights()) {
            TextView highlightView = new TextView(holder.itemView.getContext());
            // Highlights come with the matched words marked up.
            highlightView.setText(Html.fromHtml(highlight, Html.FROM_HTML_MODE_LEGACY));
            articleHolder.linearHighlights.addView(highlightView);
        }

        if (activity != null && result.getCoverPath() != null) {
            // Covers are loaded only while an activity is attached.
            Glide.with(activity).load(result.getCoverPath()).into(articleHolder.imageCover);
        } else {
            // Otherwise any pending load is cleared, so a recycled row does not keep showing an
            // earlier result's cover.
            Glide.with(articleHolder.imageCover).clear(articleHolder.imageCover);
        }

        // The click handler holds the result bound at this moment, and checks for a listener when
        // clicked, so a click after destroy does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickArticle(result);
                }
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // A recycled row loses its click handler until it is bound again.
        holder.itemView.setOnClickListener(null);
    }
}
