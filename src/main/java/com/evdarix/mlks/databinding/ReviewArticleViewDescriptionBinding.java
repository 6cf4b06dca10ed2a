/*
 * Wraps the review article description layout, a LinearLayout root, in typed fields for its child
 * views, one of which is a nested button binding. inflate builds the layout and optionally
 * attaches it, then bind looks up each child by id in a fixed order. bind stops at the first child
 * that is missing and throws a NullPointerException naming that id, so a partly bound object is
 * never returned.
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

public final class ReviewArticleViewDescriptionBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * This field holds a ViewButtonMainActionBinding wrapping the buttonMainAction subtree, not a
   * View; reach the view itself through that binding.
   */
  @NonNull
  public final ViewButtonMainActionBinding buttonMainAction;

  @NonNull
  public final TextView buttonRefresh;

  @NonNull
  public final CoverTitleView coverTitleView;

  /**
   * A ConstraintLayout Guideline is exposed like any other child so callers can read or move it.
   */
  @NonNull
  public final Guideline guidelineCenterHorizontal;

  @NonNull
  public final ConstraintLayout issueError;

  @NonNull
  public final ConstraintLayout issueLoading;

  @NonNull
  public final ProgressBar issueProgressLoading;

  @NonNull
  public final ConstraintLayout issueSuccess;

  @NonNull
  public final TextView textDownload;

  @NonNull
  public final TextView textError;

  @NonNull
  public final TextView textViewAuthor;

  @NonNull
  public final TextView textViewDescription;

  public ReviewArticleViewDescriptionBinding(@NonNull LinearLayout rootView,
      @NonNull ViewButtonMainActionBinding buttonMainAction, @NonNull TextView buttonRefresh,
      @NonNull CoverTitleView coverTitleView, @NonNull Guideline guidelineCenterHorizontal,
      @NonNull ConstraintLayout issueError, @NonNull ConstraintLayout issueLoading,
      @NonNull ProgressBar issueProgressLoading, @NonNull ConstraintLayout issueSuccess,
      @NonNull TextView textDownload, @NonNull TextView textError, @NonNull TextView textViewAuthor,
      @NonNull TextView textViewDescription) {
    this.rootView = rootView;
    this.buttonMainAction = buttonMainAction;
    this.buttonRefresh = buttonRefresh;
    this.coverTitleView = coverTitleView;
    this.guidelineCenterHorizontal = guidelineCenterHorizontal;
    this.issueError = issueError;
    this.issueLoading = issueLoading;
    this.issueProgressLoading = issueProgressLoading;
    this.issueSuccess = issueSuccess;
    this.textDownload = textDownload;
    this.textError = textError;
    this.textViewAuthor = textViewAuthor;
    this.textViewDescription = textViewDescription;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReviewArticleViewDescriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReviewArticleViewDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only gives the root its layout params; addView attaches it, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.review_article_view_description, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReviewArticleViewDescriptionBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block past the return. id always holds the id of the
    // lookup just tried, so the error names the exact view that was missing.
    missingId: {
      id = R.id.buttonMainAction;
      // This is found as a plain View because it is handed whole to the nested binding below, not
      // used as a widget here.
      View buttonMainAction = rootView.findViewById(id);
      if (buttonMainAction == null) {
        break missingId;
      }
      // The nested bind runs before any later lookup, so anything it throws surfaces before the
      // checks that follow.
      ViewButtonMainActionBinding binding_buttonMainAction = ViewButtonMainActionBinding.bind(buttonMainAction);

      // Each lookup overwrites id before searching. For example, if buttonRefresh through
      // issueError exist but issueLoading does not, the break leaves id equal to
      // R.id.issueLoading.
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

      id = R.id.guidelineCenterHorizontal;
      Guideline guidelineCenterHorizontal = rootView.findViewById(id);
      if (guidelineCenterHorizontal == null) {
        break missingId;
      }

      id = R.id.issueError;
      ConstraintLayout issueError = rootView.findViewById(id);
      if (issueError == null) {
        break missingId;
      }

      id = R.id.issueLoading;
      ConstraintLayout issueLoading = rootView.findViewById(id);
      if (issueLoading == null) {
        break missingId;
      }

      id = R.id.issueProgressLoading;
      // The generic findViewById result is cast to the local variable's type, so a view with this
      // id that is not a ProgressBar throws ClassCastException instead of returning null.
      ProgressBar issueProgressLoading = rootView.findViewById(id);
      if (issueProgressLoading == null) {
        break missingId;
      }

      id = R.id.issueSuccess;
      ConstraintLayout issueSuccess = rootView.findViewById(id);
      if (issueSuccess == null) {
        break missingId;
      }

      id = R.id.textDownload;
      TextView textDownload = rootView.findViewById(id);
      if (textDownload == null) {
        break missingId;
      }

      id = R.id.textError;
      TextView textError = rootView.findViewById(id);
      if (textError == null) {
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

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ReviewArticleViewDescriptionBinding((LinearLayout) rootView,
          binding_buttonMainAction, buttonRefresh, coverTitleView, guidelineCenterHorizontal,
          issueError, issueLoading, issueProgressLoading, issueSuccess, textDownload, textError,
          textViewAuthor, textViewDescription);
    }
    // getResourceName turns the numeric id into its resource name so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
