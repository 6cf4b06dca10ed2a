/*
 * Wraps a layout whose only bound view is its ConstraintLayout root. inflate builds it without
 * attaching, adds it to parent when attachToParent is true, and bind casts the root.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

import java.util.Objects;

@SuppressWarnings("ALL")
public final class WebErrorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  public WebErrorBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.web_error, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebErrorBinding bind(@NonNull View rootView) {
    Objects.requireNonNull(rootView, "rootView");

    // A root that is not a ConstraintLayout throws ClassCastException here.
    return new WebErrorBinding((ConstraintLayout) rootView);
  }
}
