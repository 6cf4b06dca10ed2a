/*
 * Wraps a layout whose root is a TextView and exposes that one TextView twice, as rootView and as
 * viewSpinnerText. Both inflate variants create the view detached, add it to parent only on
 * request, and pass it to bind, which casts it.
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
public final class ViewSpinnerBinding implements ViewBinding {
  @NonNull
  public final TextView rootView;

  @NonNull
  public final TextView viewSpinnerText;

  public ViewSpinnerBinding(@NonNull TextView rootView, @NonNull TextView viewSpinnerText) {
    this.rootView = rootView;
    this.viewSpinnerText = viewSpinnerText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSpinnerBinding bind(@NonNull View rootView) {
    Objects.requireNonNull(rootView, "rootView");

    // No findViewById is done: the root cast is reused, so both fields refer to the same object,
    // and a root that is not a TextView throws ClassCastException.
    TextView textView = (TextView) rootView;

    return new ViewSpinnerBinding((TextView) rootView, textView);
  }
}
