/*
 * Wraps the search_title_item layout, whose root is itself a TextView, so getRoot() and text
 * return the same object. inflate creates that view, optionally adds it to a parent, and hands it
 * to bind, which casts it.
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

public final class SearchTitleItemBinding implements ViewBinding {
  @NonNull
  public final TextView rootView;

  @NonNull
  public final TextView text;

  public SearchTitleItemBinding(@NonNull TextView rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchTitleItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchTitleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_title_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchTitleItemBinding bind(@NonNull View rootView) {
    // No id lookup happens here, so a null root is the only failure checked before the casts.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields come from this one cast. A root that is not a TextView throws
    // ClassCastException.
    TextView text = (TextView) rootView;

    return new SearchTitleItemBinding((TextView) rootView, text);
  }
}
