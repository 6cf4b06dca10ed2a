/*
 * Collects typed references to the views of the search_article_view layout so callers do not have
 * to look each one up. inflate adds the layout's views into a given parent and then runs bind on
 * that same parent, so the binding's root is the caller's container, not a newly created view.
 * bind looks up ten required ids in a fixed order and builds the binding only when every lookup
 * succeeds. The first id that finds nothing ends the search and raises a NullPointerException that
 * names that id.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.search.views.FlowLayout;

import java.util.Objects;

/**
 * Holds one final reference per required view. The constructor sets each field once and nothing
 * reassigns it, so a binding stays tied to the view tree it was built from.
 */
public final class SearchArticleViewBinding implements ViewBinding {
  /**
   * The view passed to bind; when the binding comes from inflate, this is the caller's parent.
   */
  @NonNull
  public final View rootView;

  @NonNull
  public final RelativeLayout buttonNewSearch;

  @NonNull
  public final RelativeLayout buttonRefresh;

  @NonNull
  public final FloatingActionButton floatingButton;

  @NonNull
  public final FlowLayout layoutSuggestions;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewArticles;

  @NonNull
  public final TextView textViewNoResult;

  @NonNull
  public final LinearLayout viewNoResults;

  @NonNull
  public final LinearLayout viewPbConnection;

  @NonNull
  public final LinearLayout viewSuggestions;

  /**
   * Stores the given views as they are, without checking them; bind is the path that confirms each
   * view exists before it calls this constructor.
   */
  public SearchArticleViewBinding(@NonNull View rootView, @NonNull RelativeLayout buttonNewSearch,
      @NonNull RelativeLayout buttonRefresh, @NonNull FloatingActionButton floatingButton,
      @NonNull FlowLayout layoutSuggestions, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerViewArticles, @NonNull TextView textViewNoResult,
      @NonNull LinearLayout viewNoResults, @NonNull LinearLayout viewPbConnection,
      @NonNull LinearLayout viewSuggestions) {
    this.rootView = rootView;
    this.buttonNewSearch = buttonNewSearch;
    this.buttonRefresh = buttonRefresh;
    this.floatingButton = floatingButton;
    this.layoutSuggestions = layoutSuggestions;
    this.progressBar = progressBar;
    this.recyclerViewArticles = recyclerViewArticles;
    this.textViewNoResult = textViewNoResult;
    this.viewNoResults = viewNoResults;
    this.viewPbConnection = viewPbConnection;
    this.viewSuggestions = viewSuggestions;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchArticleViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent before inflating, because the inflated views must be attached
    // somewhere for bind(parent) to find them.
    Objects.requireNonNull(parent, "parent");
    // The two-argument LayoutInflater.inflate attaches the inflated views to a non-null parent.
    // Its return value is not kept, because every lookup starts from parent.
    inflater.inflate(R.layout.search_article_view, parent);
    return bind(parent);
  }

  @NonNull
  public static SearchArticleViewBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so the code after the block still knows which view
    // was missing when a lookup fails.
    int id;
    // Each break leaves the labelled block and skips the return, so only a full pass through all
    // ten lookups reaches the constructor. For example, if buttonRefresh is absent, id is
    // R.id.buttonRefresh at the break and the remaining eight views are never searched.
    missingId: {
      id = R.id.buttonNewSearch;
      RelativeLayout buttonNewSearch = rootView.findViewById(id);
      if (buttonNewSearch == null) {
        break missingId;
      }

      id = R.id.buttonRefresh;
      RelativeLayout buttonRefresh = rootView.findViewById(id);
      if (buttonRefresh == null) {
        break missingId;
      }

      id = R.id.floatingButton;
      FloatingActionButton floatingButton = rootView.findViewById(id);
      if (floatingButton == null) {
        break missingId;
      }

      id = R.id.layoutSuggestions;
      FlowLayout layoutSuggestions = rootView.findViewById(id);
      if (layoutSuggestions == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerViewArticles;
      RecyclerView recyclerViewArticles = rootView.findViewById(id);
      if (recyclerViewArticles == null) {
        break missingId;
      }

      id = R.id.textViewNoResult;
      TextView textViewNoResult = rootView.findViewById(id);
      if (textViewNoResult == null) {
        break missingId;
      }

      id = R.id.viewNoResults;
      LinearLayout viewNoResults = rootView.findViewById(id);
      if (viewNoResults == null) {
        break missingId;
      }

      id = R.id.viewPbConnection;
      LinearLayout viewPbConnection = rootView.findViewById(id);
      if (viewPbConnection == null) {
        break missingId;
      }

      id = R.id.viewSuggestions;
      LinearLayout viewSuggestions = rootView.findViewById(id);
      if (viewSuggestions == null) {
        break missingId;
      }

      return new SearchArticleViewBinding(rootView, buttonNewSearch, buttonRefresh, floatingButton,
          layoutSuggestions, progressBar, recyclerViewArticles, textViewNoResult, viewNoResults,
          viewPbConnection, viewSuggestions);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message; it
    // throws Resources.NotFoundException if the id has no resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
