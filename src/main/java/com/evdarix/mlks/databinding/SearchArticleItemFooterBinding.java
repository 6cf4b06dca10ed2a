/*
 * Wraps the search list footer layout: a RelativeLayout root holding a ProgressBar. Both inflate
 * overloads inflate the layout unattached and hand it to bind. bind finds the progress bar by id
 * or throws NullPointerException naming the missing id.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class SearchArticleItemFooterBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  public SearchArticleItemFooterBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchArticleItemFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchArticleItemFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping attach false returns the footer root itself so bind can cast it. When attachToParent
    // is true, the root is added to the parent afterwards, and the parent must then be non-null.
    View root = inflater.inflate(R.layout.search_article_item_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchArticleItemFooterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException.
      return new SearchArticleItemFooterBinding((RelativeLayout) rootView, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
