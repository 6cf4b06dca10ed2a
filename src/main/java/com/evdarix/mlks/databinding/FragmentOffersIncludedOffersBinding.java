/*
 * Wraps the inflated fragment_offers_included_offers layout, holding its ConstraintLayout root and
 * a RecyclerView found under it. Both inflate overloads end in bind, and bind can also be given a
 * view that is already inflated. bind throws if the child is absent, so a returned instance has
 * non-null fields.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FragmentOffersIncludedOffersBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final RecyclerView includedTitlesRecycler;

  public FragmentOffersIncludedOffersBinding(@NonNull ConstraintLayout root,
      @NonNull RecyclerView includedTitlesRecycler) {
    this.root = root;
    this.includedTitlesRecycler = includedTitlesRecycler;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentOffersIncludedOffersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOffersIncludedOffersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than parent, so
    // bind receives the view it expects, while parent, if given, still supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_offers_included_offers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOffersIncludedOffersBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.included_titles_recycler;
      RecyclerView includedTitlesRecycler = (RecyclerView) rootView.findViewById(id);
      if (includedTitlesRecycler == null) {
        break missingId;
      }

      return new FragmentOffersIncludedOffersBinding((ConstraintLayout) rootView,
          includedTitlesRecycler);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry, so
    // the message ends in id/included_titles_recycler.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
