/*
 * Lists catalog titles (those with inCatalog true, ordered by position) and narrows them as the
 * search text changes, showing either the list or a no-results panel. The constructor runs one
 * database query, sets up an adapter over shownTitles, then filters with empty text. Every later
 * text event from the host goes through filter, which rebuilds shownTitles and notifies the
 * adapter. A tap sends a click event carrying the title's mid and pushes the title pager.
 * onDestroy drops the activity, listener and adapter, after which taps and the new-search button
 * do nothing.
 */
package com.evdarix.mlks.core.ui.search.titles;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.search.ISearchView;
import com.evdarix.mlks.core.ui.search.articles.SearchArticlesAdapter;
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Title search page: the catalog titles whose name holds the typed text; a tap opens the title.
 */
@SuppressLint("ViewConstructor")
public class SearchTitlesView extends FrameLayout implements ISearchView {

    /**
     * Nullable because onDestroy clears it; openTitle returns early once it is null.
     */
    @Nullable
    private KSRootActivity activity;
    @Nullable
    private SearchArticlesAdapter.OnClickListener listener;
    @NonNull
    private final RecyclerView recyclerView;
    @NonNull
    private final View noResultsView;
    @NonNull
    private final TextView noResultsText;
    /**
     * Queried once in the constructor and never re-queried; filter walks all of it on every call,
     * keeping its position order.
     */
    @NonNull
    private final RealmResults<KCTitle> titles;
    /**
     * The adapter reads this list directly, so filter clears and refills it in place instead of
     * replacing it; getShownTitles hands out this same list, not a copy.
     */
    @NonNull
    private final List<KCTitle> shownTitles = new ArrayList<>();
    /**
     * Text of the last filter call, so onResume can skip a rescan when the same text comes back.
     */
    @NonNull
    private String searchText = "";

    public SearchTitlesView(@NonNull KSRootActivity activity, @Nullable SearchArticlesAdapter.OnClickListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;

        LayoutInflater.from(activity).inflate(R.layout.search_title_view, this, true);
        recyclerView = findViewById(R.id.recyclerView);
        noResultsView = findViewById(R.id.viewNoResults);
        noResultsText = noResultsView.findViewById(R.id.textView);

        titles = Utils.getRealmInstance().where(KCTitle.class).equalTo("inCatalog", true).findAll().sort("position");

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_title_item, parent, false);
                // An empty holder is enough because onBindViewHolder looks the text view up by id
                // on each bind.
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final KCTitle title = shownTitles.get(position);
                ((TextView) holder.itemView.findViewById(R.id.text)).setText(title.getName());
                // Set again on every bind so a recycled row opens the title it now shows, not the
                // one it was first bound to.
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTitle(title);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return shownTitles.size();
            }
        });

        findViewById(R.id.buttonNewSearch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SearchTitlesView.this.listener != null) {
                    SearchTitlesView.this.listener.onSearchArticleNewSearch();
                }
            }
        });

        // Runs after the adapter is set so the first notify reaches it; empty text keeps every
        // named title.
        filter("");
    }

    /**
     * Keeps the titles whose name holds the text, ignoring case; an empty text keeps them all.
     */
    private void filter(@NonNull String text) {
        searchText = text;
        // Both sides are lowercased with the default locale, so "ne" matches "News".
        String lowerText = text.toLowerCase(Locale.getDefault());
        shownTitles.clear();
        for (KCTitle title : titles) {
            // A title with a null name is never shown, not even for empty text.
            if (title.getName() != null && title.getName().toLowerCase(Locale.getDefault()).contains(lowerText)) {
                shownTitles.add(title);
            }
        }
        // The adapter is null after onDestroy, so a late text event still updates the list and
        // visibility without notifying anything.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        boolean empty = shownTitles.isEmpty();
        // When empty, the list only turns invisible and keeps its space, while the panel is GONE
        // whenever there are results.
        recyclerView.setVisibility(empty ? INVISIBLE : VISIBLE);
        noResultsView.setVisibility(empty ? VISIBLE : GONE);
        // The message is refreshed on every call, hidden or not, with the raw text filled in.
        noResultsText.setText(getContext().getString(R.string.search_no_results, text));
    }

    private void openTitle(@NonNull KCTitle title) {
        if (activity == null) {
            return;
        }
        if (listener != null) {
            listener.onCloseKeyboard();
        }
        Map<String, Object> params = new HashMap<>(1);
        params.put("title", title.getMid());
        activity.getKSEvents().onNext(new KSEvent(KSEvent.Event.SEARCH_TITLE_ON_CLICK_TITLE, params));

        // The pager gets the title's first category, or null when the title has none.
        KCCategory category = title.getCategories() != null && !title.getCategories().isEmpty() ? title.getCategories().first() : null;
        activity.pushFragmentToBackStack(KSTitlePagerFragment.newInstance(category, title));
    }

    @NonNull
    public List<KCTitle> getShownTitles() {
        return shownTitles;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void onTextChanged(String text) {
        // A null text counts as empty and shows all titles.
        filter(text != null ? text : "");
    }

    @Override
    public void onClickSearch(String text) {
        filter(text != null ? text : "");
    }

    @Override
    public void onResume(String text) {
        // Null text leaves the current list as is; the same text as last time skips the rescan.
        if (text != null && !text.equals(searchText)) {
            filter(text);
        }
    }

    @Override
    public void onDestroy() {
        activity = null;
        listener = null;
        recyclerView.setAdapter(null);
    }
}
