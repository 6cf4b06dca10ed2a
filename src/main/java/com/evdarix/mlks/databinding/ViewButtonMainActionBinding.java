/*
 * Wraps a layout whose root is a single TextView. inflate builds it detached and attaches it only
 * when asked, and bind just casts the given view.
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

import java.util.Objects;

@SuppressWarnings("ALL")
public final class ViewButtonMainActionBinding implements ViewBinding {
  @NonNull
  public final TextView rootView;

  public ViewButtonMainActionBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewButtonMainActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewButtonMainActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching; parent only supplies layout params, and the
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.view_button_main_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewButtonMainActionBinding bind(@NonNull View rootView) {
    Objects.requireNonNull(rootView, "rootView");

    // A root that is not a TextView throws ClassCastException here; no child lookup is needed
    // because the root is the only view.
    return new ViewButtonMainActionBinding((TextView) rootView);
  }
}
