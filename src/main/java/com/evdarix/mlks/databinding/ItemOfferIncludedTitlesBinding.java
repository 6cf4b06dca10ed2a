/*
 * Binds the item_offer_included_titles layout to its cover image and version title views. bind
 * checks imageCover first, then versionTitle, and creates the binding only when both exist. The
 * inflate overloads just create the layout and route it through bind, so both entry points share
 * the same checks.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class ItemOfferIncludedTitlesBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView imageCover;

  @NonNull
  public final TextView versionTitle;

  /**
   * Takes the root and both children ready-made; the fields are final, so a binding keeps
   * referring to the views it was built with.
   */
  public ItemOfferIncludedTitlesBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView imageCover, @NonNull TextView versionTitle) {
    this.rootView = rootView;
    this.imageCover = imageCover;
    this.versionTitle = versionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOfferIncludedTitlesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOfferIncludedTitlesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; when attachToParent is true, addView adds the root to
    // parent after inflation, and bind then runs on it.
    View root = inflater.inflate(R.layout.item_offer_included_titles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOfferIncludedTitlesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.imageCover;
      AppCompatImageView imageCover = rootView.findViewById(id);
      if (imageCover == null) {
        break missingId;
      }

      id = R.id.versionTitle;
      TextView versionTitle = rootView.findViewById(id);
      if (versionTitle == null) {
        break missingId;
      }

      return new ItemOfferIncludedTitlesBinding((ConstraintLayout) rootView, imageCover,
          versionTitle);
    }
    // If both views are absent, id is R.id.imageCover, because the first failed lookup ends the
    // block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
