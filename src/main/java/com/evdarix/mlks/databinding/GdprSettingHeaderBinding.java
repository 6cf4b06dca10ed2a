/*
 * Binds gdpr_setting_header, whose root is a single TextView that also serves as headerText. bind
 * does no id lookups: it checks rootView for null and casts it twice, so rootView and headerText
 * are one object.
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

public final class GdprSettingHeaderBinding implements ViewBinding {
  @NonNull
  public final TextView rootView;

  @NonNull
  public final TextView headerText;

  public GdprSettingHeaderBinding(@NonNull TextView rootView, @NonNull TextView headerText) {
    this.rootView = rootView;
    this.headerText = headerText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static GdprSettingHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GdprSettingHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.gdpr_setting_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GdprSettingHeaderBinding bind(@NonNull View rootView) {
    // Without any findViewById call to fail first, this explicit check is what turns a null
    // argument into an NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here rather than a missing-view
    // error.
    TextView headerText = (TextView) rootView;

    return new GdprSettingHeaderBinding((TextView) rootView, headerText);
  }
}
