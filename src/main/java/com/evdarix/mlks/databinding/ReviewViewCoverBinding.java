/*
 * Holds direct references to the cover layout's views: a constraint-layout root with two
 * guidelines, a background image, date and title text, and a plain overlay view. Callers either
 * inflate the layout through an inflate method or wrap an already inflated tree with bind. Both
 * paths end in bind, which looks up every view by id once and fails fast if any is absent, so the
 * fields are never null after construction.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class ReviewViewCoverBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Guideline guidelineLogoBottom;

  @NonNull
  public final Guideline guidelineLogoRight;

  @NonNull
  public final ImageView imageViewBackground;

  @NonNull
  public final TextView textViewDate;

  @NonNull
  public final TextView textViewTitle;

  @NonNull
  public final View viewAlphaBlack;

  public ReviewViewCoverBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guidelineLogoBottom, @NonNull Guideline guidelineLogoRight,
      @NonNull ImageView imageViewBackground, @NonNull TextView textViewDate,
      @NonNull TextView textViewTitle, @NonNull View viewAlphaBlack) {
    this.rootView = rootView;
    this.guidelineLogoBottom = guidelineLogoBottom;
    this.guidelineLogoRight = guidelineLogoRight;
    this.imageViewBackground = imageViewBackground;
    this.textViewDate = textViewDate;
    this.textViewTitle = textViewTitle;
    this.viewAlphaBlack = viewAlphaBlack;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReviewViewCoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReviewViewCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the call returns the inflated layout itself rather than the
    // parent, which bind needs for its cast. The parent still supplies layout parameters, and
    // attaching is then done by hand. A true attachToParent needs a non-null parent, since addView
    // is called on it.
    View root = inflater.inflate(R.layout.review_view_cover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReviewViewCoverBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block and skips the return, with id still set to the
    // view that was not found. For example, if textViewDate is absent, the later views are never
    // looked up and the message names textViewDate's resource.
    missingId: {
      id = R.id.guidelineLogoBottom;
      Guideline guidelineLogoBottom = rootView.findViewById(id);
      if (guidelineLogoBottom == null) {
        break missingId;
      }

      id = R.id.guidelineLogoRight;
      Guideline guidelineLogoRight = rootView.findViewById(id);
      if (guidelineLogoRight == null) {
        break missingId;
      }

      id = R.id.imageViewBackground;
      ImageView imageViewBackground = rootView.findViewById(id);
      if (imageViewBackground == null) {
        break missingId;
      }

      id = R.id.textViewDate;
      TextView textViewDate = rootView.findViewById(id);
      if (textViewDate == null) {
        break missingId;
      }

      id = R.id.textViewTitle;
      TextView textViewTitle = rootView.findViewById(id);
      if (textViewTitle == null) {
        break missingId;
      }

      id = R.id.viewAlphaBlack;
      View viewAlphaBlack = rootView.findViewById(id);
      if (viewAlphaBlack == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ReviewViewCoverBinding((ConstraintLayout) rootView, guidelineLogoBottom,
          guidelineLogoRight, imageViewBackground, textViewDate, textViewTitle, viewAlphaBlack);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
