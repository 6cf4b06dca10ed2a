/*
 * Binds the titlev2_fragment layout, whose root must be a FrameLayout, to typed fields for its
 * issue cover, issue text, buttons, lists, loading bar and ad container. Both inflate methods
 * create a fresh view tree and pass its root to bind. bind walks the ids in field order and stops
 * at the first missing one with a NullPointerException that names it. Two lookups differ: the
 * buttonMainAction view is wrapped in its own nested binding, and recyclerLayout is looked up
 * without any check, so its field may be null.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.kiosk.title.views.ButtonIcon;
import com.evdarix.mlks.module.kiosk.title.views.ButtonIconFavorite;
import com.evdarix.mlks.module.kiosk.title.views.ButtonIconPreview;
import com.evdarix.mlks.module.kiosk.title.views.CoverTitleView;
import com.evdarix.mlks.module.kiosk.title.views.ZoomedImageView;

/**
 * Holds twenty-five view references besides the root. Twenty-four are required, and recyclerLayout
 * alone may be null.
 */
public final class Titlev2FragmentBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageView backgroundSelectedIssue;

  @NonNull
  public final TextView buttonConnection;

  @NonNull
  public final ButtonIconFavorite buttonFavorite;

  /**
   * Holds the nested binding made from the buttonMainAction view, not the view itself, so the
   * button's contents are reached through that object.
   */
  @NonNull
  public final ViewButtonMainActionBinding buttonMainAction;

  @NonNull
  public final ButtonIconPreview buttonPreview;

  @NonNull
  public final ButtonIcon buttonSummary;

  @NonNull
  public final RelativeLayout buttonVersion;

  @NonNull
  public final ImageView buttonVersionIcon;

  @NonNull
  public final TextView buttonVersionText;

  @NonNull
  public final Guideline centerHorizontalGuideline;

  @NonNull
  public final FrameLayout containerNativeAd;

  @NonNull
  public final LinearLayout listButtonsLayout;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RecyclerView recyclerAddins;

  /**
   * The only nullable field. bind does not require this view, so a tree without this id still
   * binds, and code that uses this field must check it for null.
   */
  @Nullable
  public final LinearLayout recyclerLayout;

  @NonNull
  public final RecyclerView recyclerOtherIssues;

  @NonNull
  public final LinearLayout selectedIssueButtonsLayout;

  @NonNull
  public final ConstraintLayout selectedIssueContentLayout;

  @NonNull
  public final TextView textAddins;

  @NonNull
  public final TextView textAllIsssues;

  @NonNull
  public final TextView textSelectedIssueArticleMode;

  @NonNull
  public final TextView textSelectedIssueDate;

  @NonNull
  public final TextView textSelectedIssueTitle;

  @NonNull
  public final CoverTitleView viewCoverTitle;

  @NonNull
  public final ZoomedImageView zoomedImageView;

  /**
   * Assigns each argument as given. The non-null annotations are not checked here, so only bind
   * guarantees that the required fields really are non-null.
   */
  public Titlev2FragmentBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView backgroundSelectedIssue, @NonNull TextView buttonConnection,
      @NonNull ButtonIconFavorite buttonFavorite,
      @NonNull ViewButtonMainActionBinding buttonMainAction,
      @NonNull ButtonIconPreview buttonPreview, @NonNull ButtonIcon buttonSummary,
      @NonNull RelativeLayout buttonVersion, @NonNull ImageView buttonVersionIcon,
      @NonNull TextView buttonVersionText, @NonNull Guideline centerHorizontalGuideline,
      @NonNull FrameLayout containerNativeAd, @NonNull LinearLayout listButtonsLayout,
      @NonNull ProgressBar progressLoading, @NonNull RecyclerView recyclerAddins,
      @Nullable LinearLayout recyclerLayout, @NonNull RecyclerView recyclerOtherIssues,
      @NonNull LinearLayout selectedIssueButtonsLayout,
      @NonNull ConstraintLayout selectedIssueContentLayout, @NonNull TextView textAddins,
      @NonNull TextView textAllIsssues, @NonNull TextView textSelectedIssueArticleMode,
      @NonNull TextView textSelectedIssueDate, @NonNull TextView textSelectedIssueTitle,
      @NonNull CoverTitleView viewCoverTitle, @NonNull ZoomedImageView zoomedImageView) {
    this.rootView = rootView;
    this.backgroundSelectedIssue = backgroundSelectedIssue;
    this.buttonConnection = buttonConnection;
    this.buttonFavorite = buttonFavorite;
    this.buttonMainAction = buttonMainAction;
    this.buttonPreview = buttonPreview;
    this.buttonSummary = buttonSummary;
    this.buttonVersion = buttonVersion;
    this.buttonVersionIcon = buttonVersionIcon;
    this.buttonVersionText = buttonVersionText;
    this.centerHorizontalGuideline = centerHorizontalGuideline;
    this.containerNativeAd = containerNativeAd;
    this.listButtonsLayout = listButtonsLayout;
    this.progressLoading = progressLoading;
    this.recyclerAddins = recyclerAddins;
    this.recyclerLayout = recyclerLayout;
    this.recyclerOtherIssues = recyclerOtherIssues;
    this.selectedIssueButtonsLayout = selectedIssueButtonsLayout;
    this.selectedIssueContentLayout = selectedIssueContentLayout;
    this.textAddins = textAddins;
    this.textAllIsssues = textAllIsssues;
    this.textSelectedIssueArticleMode = textSelectedIssueArticleMode;
    this.textSelectedIssueDate = textSelectedIssueDate;
    this.textSelectedIssueTitle = textSelectedIssueTitle;
    this.viewCoverTitle = viewCoverTitle;
    this.zoomedImageView = zoomedImageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Titlev2FragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the tree with no parent, so the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Titlev2FragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation. A non-null parent only supplies layout params, and the
    // attach, if one is requested, happens next.
    View root = inflater.inflate(R.layout.titlev2_fragment, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Titlev2FragmentBinding bind(@NonNull View rootView) {
    // Set before each required lookup, so after a break it holds the id that found nothing.
    int id;
    // A break jumps past the return to the error code. For example, if buttonVersionIcon is
    // missing, the lookups from backgroundSelectedIssue through buttonVersion have already
    // succeeded, id equals R.id.buttonVersionIcon, and the views after it are never searched.
    missingId: {
      id = R.id.backgroundSelectedIssue;
      ImageView backgroundSelectedIssue = rootView.findViewById(id);
      if (backgroundSelectedIssue == null) {
        break missingId;
      }

      id = R.id.buttonConnection;
      TextView buttonConnection = rootView.findViewById(id);
      if (buttonConnection == null) {
        break missingId;
      }

      id = R.id.buttonFavorite;
      ButtonIconFavorite buttonFavorite = rootView.findViewById(id);
      if (buttonFavorite == null) {
        break missingId;
      }

      id = R.id.buttonMainAction;
      // Kept as a plain View, because only the nested binding built from it is stored.
      View buttonMainAction = rootView.findViewById(id);
      if (buttonMainAction == null) {
        break missingId;
      }
      // id is not updated for this call, so the message at the end of this method only ever names
      // ids looked up directly here.
      ViewButtonMainActionBinding bindingButtonMainAction = ViewButtonMainActionBinding.bind(buttonMainAction);

      id = R.id.buttonPreview;
      ButtonIconPreview buttonPreview = rootView.findViewById(id);
      if (buttonPreview == null) {
        break missingId;
      }

      id = R.id.buttonSummary;
      ButtonIcon buttonSummary = rootView.findViewById(id);
      if (buttonSummary == null) {
        break missingId;
      }

      id = R.id.buttonVersion;
      RelativeLayout buttonVersion = rootView.findViewById(id);
      if (buttonVersion == null) {
        break missingId;
      }

      id = R.id.buttonVersionIcon;
      ImageView buttonVersionIcon = rootView.findViewById(id);
      if (buttonVersionIcon == null) {
        break missingId;
      }

      id = R.id.buttonVersionText;
      TextView buttonVersionText = rootView.findViewById(id);
      if (buttonVersionText == null) {
        break missingId;
      }

      id = R.id.centerHorizontalGuideline;
      // The Guideline is required like any visible view, so a tree without it fails to bind.
      Guideline centerHorizontalGuideline = rootView.findViewById(id);
      if (centerHorizontalGuideline == null) {
        break missingId;
      }

      id = R.id.containerNativeAd;
      FrameLayout containerNativeAd = rootView.findViewById(id);
      if (containerNativeAd == null) {
        break missingId;
      }

      id = R.id.listButtonsLayout;
      LinearLayout listButtonsLayout = rootView.findViewById(id);
      if (listButtonsLayout == null) {
        break missingId;
      }

      id = R.id.progressLoading;
      ProgressBar progressLoading = rootView.findViewById(id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.recyclerAddins;
      RecyclerView recyclerAddins = rootView.findViewById(id);
      if (recyclerAddins == null) {
        break missingId;
      }

      // Looked up without setting id or checking for null, so a missing recyclerLayout neither
      // stops the walk nor raises an error. At this point id still holds R.id.recyclerAddins,
      // which was found.
      LinearLayout recyclerLayout = rootView.findViewById(R.id.recyclerLayout);

      // Required checks resume with the next field in order.
      id = R.id.recyclerOtherIssues;
      RecyclerView recyclerOtherIssues = rootView.findViewById(id);
      if (recyclerOtherIssues == null) {
        break missingId;
      }

      id = R.id.selectedIssueButtonsLayout;
      LinearLayout selectedIssueButtonsLayout = rootView.findViewById(id);
      if (selectedIssueButtonsLayout == null) {
        break missingId;
      }

      id = R.id.selectedIssueContentLayout;
      ConstraintLayout selectedIssueContentLayout = rootView.findViewById(id);
      if (selectedIssueContentLayout == null) {
        break missingId;
      }

      id = R.id.textAddins;
      TextView textAddins = rootView.findViewById(id);
      if (textAddins == null) {
        break missingId;
      }

      id = R.id.textAllIsssues;
      TextView textAllIsssues = rootView.findViewById(id);
      if (textAllIsssues == null) {
        break missingId;
      }

      id = R.id.textSelectedIssueArticleMode;
      TextView textSelectedIssueArticleMode = rootView.findViewById(id);
      if (textSelectedIssueArticleMode == null) {
        break missingId;
      }

      id = R.id.textSelectedIssueDate;
      TextView textSelectedIssueDate = rootView.findViewById(id);
      if (textSelectedIssueDate == null) {
        break missingId;
      }

      id = R.id.textSelectedIssueTitle;
      TextView textSelectedIssueTitle = rootView.findViewById(id);
      if (textSelectedIssueTitle == null) {
        break missingId;
      }

      id = R.id.viewCoverTitle;
      CoverTitleView viewCoverTitle = rootView.findViewById(id);
      if (viewCoverTitle == null) {
        break missingId;
      }

      id = R.id.zoomedImageView;
      ZoomedImageView zoomedImageView = rootView.findViewById(id);
      if (zoomedImageView == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a FrameLayout, even after every
      // view was found.
      return new Titlev2FragmentBinding((FrameLayout) rootView, backgroundSelectedIssue,
          buttonConnection, buttonFavorite, bindingButtonMainAction, buttonPreview, buttonSummary,
          buttonVersion, buttonVersionIcon, buttonVersionText, centerHorizontalGuideline,
          containerNativeAd, listButtonsLayout, progressLoading, recyclerAddins, recyclerLayout,
          recyclerOtherIssues, selectedIssueButtonsLayout, selectedIssueContentLayout, textAddins,
          textAllIsssues, textSelectedIssueArticleMode, textSelectedIssueDate,
          textSelectedIssueTitle, viewCoverTitle, zoomedImageView);
    }
    // Converts the recorded id into its full resource name so the message shows which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
