/*
 * Wraps the tablet landscape form of the review article description, which has a ConstraintLayout
 * root. inflate builds and optionally attaches the layout, then bind checks each child id in a
 * fixed order and throws on the first one missing. ReviewArticleViewDescriptionBinding differs in
 * three ways: it has textDownload and textError, types issueError and issueSuccess as
 * ConstraintLayout, and uses guidelineCenterHorizontal. Code that touches those members cannot
 * switch between the two classes unchanged.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.kiosk.title.views.CoverTitleView;

public final class ReviewArticleViewDescriptionTabletLandscapeBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * This field holds the nested ViewButtonMainActionBinding for the buttonMainAction subtree, not
   * the View itself.
   */
  @NonNull
  public final ViewButtonMainActionBinding buttonMainAction;

  @NonNull
  public final TextView buttonRefresh;

  @NonNull
  public final CoverTitleView coverTitleView;

  @NonNull
  public final Guideline guidelineHorizontal;

  /**
   * issueError and issueSuccess are typed LinearLayout here, so views with those ids must be
   * LinearLayouts in this layout.
   */
  @NonNull
  public final LinearLayout issueError;

  @NonNull
  public final ConstraintLayout issueLoading;

  @NonNull
  public final ProgressBar issueProgressLoading;

  @NonNull
  public final LinearLayout issueSuccess;

  @NonNull
  public final TextView textViewAuthor;

  @NonNull
  public final TextView textViewDescription;

  public ReviewArticleViewDescriptionTabletLandscapeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ViewButtonMainActionBinding buttonMainAction, @NonNull TextView buttonRefresh,
      @NonNull CoverTitleView coverTitleView, @NonNull Guideline guidelineHorizontal,
      @NonNull LinearLayout issueError, @NonNull ConstraintLayout issueLoading,
      @NonNull ProgressBar issueProgressLoading, @NonNull LinearLayout issueSuccess,
      @NonNull TextView textViewAuthor, @NonNull TextView textViewDescription) {
    this.rootView = rootView;
    this.buttonMainAction = buttonMainAction;
    this.buttonRefresh = buttonRefresh;
    this.coverTitleView = coverTitleView;
    this.guidelineHorizontal = guidelineHorizontal;
    this.issueError = issueError;
    this.issueLoading = issueLoading;
    this.issueProgressLoading = issueProgressLoading;
    this.issueSuccess = issueSuccess;
    this.textViewAuthor = textViewAuthor;
    this.textViewDescription = textViewDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReviewArticleViewDescriptionTabletLandscapeBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReviewArticleViewDescriptionTabletLandscapeBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives only layout params; addView attaches, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.review_article_view_description_tablet_landscape, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReviewArticleViewDescriptionTabletLandscapeBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to the view just sought, so
    // the thrown message names it.
    missingId: {
      id = R.id.buttonMainAction;
      // Found as a plain View because the whole subtree is passed to the nested binding below.
      View buttonMainAction = rootView.findViewById(id);
      if (buttonMainAction == null) {
        break missingId;
      }
      // The nested bind runs before the remaining lookups, so anything it throws surfaces before
      // them.
      ViewButtonMainActionBinding binding_buttonMainAction = ViewButtonMainActionBinding.bind(buttonMainAction);

      id = R.id.buttonRefresh;
      TextView buttonRefresh = rootView.findViewById(id);
      if (buttonRefresh == null) {
        break missingId;
      }

      id = R.id.coverTitleView;
      CoverTitleView coverTitleView = rootView.findViewById(id);
      if (coverTitleView == null) {
        break missingId;
      }

      // This guideline id differs from the one ReviewArticleViewDescriptionBinding looks up, so
      // each layout must define its own id.
      id = R.id.guidelineHorizontal;
      Guideline guidelineHorizontal = rootView.findViewById(id);
      if (guidelineHorizontal == null) {
        break missingId;
      }

      id = R.id.issueError;
      // The result is cast to LinearLayout on assignment, so a view with this id of another type
      // throws ClassCastException, not the missing-view error.
      LinearLayout issueError = rootView.findViewById(id);
      if (issueError == null) {
        break missingId;
      }

      id = R.id.issueLoading;
      ConstraintLayout issueLoading = rootView.findViewById(id);
      if (issueLoading == null) {
        break missingId;
      }

      id = R.id.issueProgressLoading;
      ProgressBar issueProgressLoading = rootView.findViewById(id);
      if (issueProgressLoading == null) {
        break missingId;
      }

      id = R.id.issueSuccess;
      LinearLayout issueSuccess = rootView.findViewById(id);
      if (issueSuccess == null) {
        break missingId;
      }

      id = R.id.textViewAuthor;
      TextView textViewAuthor = rootView.findViewById(id);
      if (textViewAuthor == null) {
        break missingId;
      }

      id = R.id.textViewDescription;
      TextView textViewDescription = rootView.findViewById(id);
      if (textViewDescription == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ReviewArticleViewDescriptionTabletLandscapeBinding((ConstraintLayout) rootView,
          binding_buttonMainAction, buttonRefresh, coverTitleView, guidelineHorizontal, issueError,
          issueLoading, issueProgressLoading, issueSuccess, textViewAuthor, textViewDescription);
    }
    // The numeric id is turned into its resource name so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
