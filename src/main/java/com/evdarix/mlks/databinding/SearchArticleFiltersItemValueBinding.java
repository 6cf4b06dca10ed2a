/*
 * Wraps the filter value row: a ConstraintLayout root with a CheckBox and a TextView. Both inflate
 * overloads funnel into bind, which looks up checkbox first and then text. It stops at the first
 * one missing, so a built binding always holds both views.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class SearchArticleFiltersItemValueBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final TextView text;

  public SearchArticleFiltersItemValueBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox checkbox, @NonNull TextView text) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.text = text;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchArticleFiltersItemValueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchArticleFiltersItemValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false so the inflater returns the row instead of the parent. The row is added
    // by hand only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.search_article_filters_item_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchArticleFiltersItemValueBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.checkbox;
      CheckBox checkbox = rootView.findViewById(id);
      if (checkbox == null) {
        break missingId;
      }

      // This is only reached once checkbox was found. If text is absent, id now holds text's id
      // and the error message reports it.
      id = R.id.text;
      TextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      return new SearchArticleFiltersItemValueBinding((ConstraintLayout) rootView, checkbox, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
