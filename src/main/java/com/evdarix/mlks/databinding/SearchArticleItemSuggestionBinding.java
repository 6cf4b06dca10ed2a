/*
 * Wraps a suggestion row whose whole layout is a single TextView, so no lookup by id is needed.
 * The text field and rootView end up as the same object.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class SearchArticleItemSuggestionBinding implements ViewBinding {
  @NonNull
  public final TextView rootView;

  @NonNull
  public final TextView text;

  public SearchArticleItemSuggestionBinding(@NonNull TextView rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchArticleItemSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchArticleItemSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_article_item_suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchArticleItemSuggestionBinding bind(@NonNull View rootView) {
    // An explicit null check gives a NullPointerException with the message "rootView". A view that
    // is not a TextView throws ClassCastException at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself serves as text, so setting text through either field changes the one view
    // both refer to.
    TextView text = (TextView) rootView;

    return new SearchArticleItemSuggestionBinding((TextView) rootView, text);
  }
}
