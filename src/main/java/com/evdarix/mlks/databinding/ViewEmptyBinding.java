/*
 * Holds only the root for the empty layout: inflate adds the layout's content to the given parent,
 * and the binding wraps that parent.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

import java.util.Objects;

@SuppressWarnings("ALL")
public final class ViewEmptyBinding implements ViewBinding {
  @NonNull
  public final View rootView;

  public ViewEmptyBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.view_empty, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewEmptyBinding bind(@NonNull View rootView) {
    // No ids are looked up, so the only failure bind can raise is a null rootView.
    Objects.requireNonNull(rootView, "rootView");

    return new ViewEmptyBinding(rootView);
  }
}
