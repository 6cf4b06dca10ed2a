/*
 * Binds the fragment_search layout: its ConstraintLayout root, an EditText and a RecyclerView.
 * inflate always routes through bind, which checks editText and then recyclerView. It throws a
 * NullPointerException naming the first one missing, so a returned instance has every field
 * non-null.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final EditText editText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ConstraintLayout searchConstraint;

  public FragmentSearchBinding(@NonNull ConstraintLayout rootView, @NonNull EditText editText,
      @NonNull RecyclerView recyclerView, @NonNull ConstraintLayout searchConstraint) {
    this.root = rootView;
    this.editText = editText;
    this.recyclerView = recyclerView;
    this.searchConstraint = searchConstraint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent and false yields a detached root with no parent layout parameters,
    // which the caller must add to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so parent must then be non-null or addView
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.editText;
      EditText editText = (EditText) rootView.findViewById(id);
      if (editText == null) {
        break missingId;
      }

      // Lookup order decides which id is reported: if both editText and recyclerView are absent,
      // the message names editText, because the first break wins.
      id = R.id.recyclerView;
      RecyclerView recyclerView = (RecyclerView) rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      // searchConstraint is not looked up by id but taken from the root, so root and
      // searchConstraint are the same object, and a root that is not a ConstraintLayout throws
      // ClassCastException here.
      ConstraintLayout searchConstraint = (ConstraintLayout) rootView;

      return new FragmentSearchBinding(searchConstraint, editText, recyclerView, searchConstraint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
