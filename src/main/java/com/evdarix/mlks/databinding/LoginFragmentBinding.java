/*
 * Binds the login_fragment layout, a LinearLayout root that holds one RecyclerView. inflate
 * creates the layout and calls bind, which finds the RecyclerView by id and builds the binding, or
 * throws naming that id if it is not present.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class LoginFragmentBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * The only looked-up child; callers reach the list through this field rather than searching the
   * view tree again.
   */
  @NonNull
  public final RecyclerView accountFragmentRecyclerView;

  public LoginFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView accountFragmentRecyclerView) {
    this.rootView = rootView;
    this.accountFragmentRecyclerView = accountFragmentRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching; the root is added to parent only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.login_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.account_fragment_recycler_view;
      RecyclerView accountFragmentRecyclerView = rootView.findViewById(id);
      if (accountFragmentRecyclerView == null) {
        break missingId;
      }

      // The cast requires the given root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new LoginFragmentBinding((LinearLayout) rootView, accountFragmentRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
