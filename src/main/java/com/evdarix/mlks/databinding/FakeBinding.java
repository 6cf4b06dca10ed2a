/*
 * Binds the fake layout, a LinearLayout root with one required TextView, description1. inflate
 * creates the tree and bind resolves the child, throwing with its resource name if it is absent.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FakeBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView description1;

  public FakeBinding(@NonNull LinearLayout rootView, @NonNull TextView description1) {
    this.rootView = rootView;
    this.description1 = description1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FakeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is detached and gets no parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FakeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fake, parent, false);
    // Attaching requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FakeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.description1;
      TextView description1 = rootView.findViewById(id);
      if (description1 == null) {
        break missingId;
      }

      // The root is cast, so bind fails with ClassCastException when given a view that is not a
      // LinearLayout.
      return new FakeBinding((LinearLayout) rootView, description1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
