/*
 * Binds the fragment_library_page layout, a ConstraintLayout root with four required descendants:
 * a TextView, a Spinner, a ConstraintLayout and a RecyclerView. Both inflate methods build the
 * tree and delegate to bind, which looks the four views up in that order. bind stops at the first
 * one it cannot find and throws, so a returned binding always has every field set.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FragmentLibraryPageBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView fragmentLibraryPageEmpty;

  /**
   * Although the name says button, the view is a Spinner, so the cast in bind fails unless the
   * layout places a Spinner, or a subclass of it, under this ID.
   */
  @NonNull
  public final Spinner fragmentLibraryPageFilterButton;

  @NonNull
  public final ConstraintLayout fragmentLibraryPageFilterButtonContainer;

  /**
   * Being a RecyclerView, it shows nothing until an adapter and a layout manager are set on it.
   */
  @NonNull
  public final RecyclerView fragmentLibraryPageIssues;

  public FragmentLibraryPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView fragmentLibraryPageEmpty,
      @NonNull Spinner fragmentLibraryPageFilterButton,
      @NonNull ConstraintLayout fragmentLibraryPageFilterButtonContainer,
      @NonNull RecyclerView fragmentLibraryPageIssues) {
    this.rootView = rootView;
    this.fragmentLibraryPageEmpty = fragmentLibraryPageEmpty;
    this.fragmentLibraryPageFilterButton = fragmentLibraryPageFilterButton;
    this.fragmentLibraryPageFilterButtonContainer = fragmentLibraryPageFilterButtonContainer;
    this.fragmentLibraryPageIssues = fragmentLibraryPageIssues;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLibraryPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLibraryPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build suitable layout params for the root; attaching happens in the
    // next step, which needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_library_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLibraryPageBinding bind(@NonNull View rootView) {
    int id = R.id.fragment_library_page_empty;
    // Each assignment to id comes before its lookup, so a break reports exactly the view that
    // failed. For example, if the empty TextView and the Spinner are found but the container is
    // missing, the message names fragment_library_page_filter_button_container and the issues
    // RecyclerView is not searched.
    missingId: {
      TextView fragmentLibraryPageEmpty = (TextView) rootView.findViewById(id);
      if (fragmentLibraryPageEmpty == null) {
        break missingId;
      }

      id = R.id.fragment_library_page_filter_button;
      Spinner fragmentLibraryPageFilterButton = (Spinner) rootView.findViewById(id);
      if (fragmentLibraryPageFilterButton == null) {
        break missingId;
      }

      id = R.id.fragment_library_page_filter_button_container;
      // This container is a ConstraintLayout separate from the root field, and the cast throws
      // ClassCastException if the layout uses another ViewGroup type under this ID.
      ConstraintLayout fragmentLibraryPageFilterButtonContainer =
          (ConstraintLayout) rootView.findViewById(id);
      if (fragmentLibraryPageFilterButtonContainer == null) {
        break missingId;
      }

      id = R.id.fragment_library_page_issues;
      RecyclerView fragmentLibraryPageIssues = (RecyclerView) rootView.findViewById(id);
      if (fragmentLibraryPageIssues == null) {
        break missingId;
      }

      // The constructor takes the four views in the same order as the lookups above.
      return new FragmentLibraryPageBinding((ConstraintLayout) rootView, fragmentLibraryPageEmpty,
          fragmentLibraryPageFilterButton, fragmentLibraryPageFilterButtonContainer,
          fragmentLibraryPageIssues);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
