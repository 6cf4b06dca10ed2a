/*
 * Binds the search_title_view layout's new-search button, list, text and no-results views. inflate
 * adds the layout's views into the given parent and binds from that parent, so getRoot() returns
 * the caller's container. bind checks the four ids in order and throws on the first one it cannot
 * find under the root.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

import java.util.Objects;

public final class SearchTitleViewBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  @NonNull
  public final RelativeLayout buttonNewSearch;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final LinearLayout viewNoResults;

  /**
   * Stores the references without checking them; use bind to get a binding whose views are
   * confirmed to exist.
   */
  public SearchTitleViewBinding(@NonNull View rootView, @NonNull RelativeLayout buttonNewSearch,
      @NonNull RecyclerView recyclerView, @NonNull TextView textView,
      @NonNull LinearLayout viewNoResults) {
    this.rootView = rootView;
    this.buttonNewSearch = buttonNewSearch;
    this.recyclerView = recyclerView;
    this.textView = textView;
    this.viewNoResults = viewNoResults;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchTitleViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected before inflating, because the binding's root is the parent itself.
    Objects.requireNonNull(parent, "parent");
    // Attaches the inflated views to parent. The returned view is not used, because bind searches
    // from parent.
    inflater.inflate(R.layout.search_title_view, parent);
    return bind(parent);
  }

  @NonNull
  public static SearchTitleViewBinding bind(@NonNull View rootView) {
    // Tracks the id of the current lookup so the error after the block can name it.
    int id;
    // If, for example, textView is absent, the break leaves id as R.id.textView, viewNoResults is
    // never looked up, and the thrown message names textView.
    missingId: {
      id = R.id.buttonNewSearch;
      RelativeLayout buttonNewSearch = rootView.findViewById(id);
      if (buttonNewSearch == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.viewNoResults;
      LinearLayout viewNoResults = rootView.findViewById(id);
      if (viewNoResults == null) {
        break missingId;
      }

      return new SearchTitleViewBinding(rootView, buttonNewSearch, recyclerView, textView,
          viewNoResults);
    }
    // Resolves the failing id to its resource name so the message is readable rather than a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
