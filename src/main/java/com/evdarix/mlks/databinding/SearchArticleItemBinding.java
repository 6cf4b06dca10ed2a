/*
 * Wraps a search result row: a ConstraintLayout root with a download button view, a cover image, a
 * highlights container, five text views and two separators. Callers get a binding from an inflate
 * method or by binding an existing row. Either way, bind looks up all ten views in a fixed order
 * and builds the binding only if every one exists. The fields are final, so a binding stays tied
 * to the one row it was built from.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.kiosk.title.views.DownloadButtonView;

public final class SearchArticleItemBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final DownloadButtonView buttonDownload;

  @NonNull
  public final ImageView imageCover;

  @NonNull
  public final LinearLayout linearHighlights;

  @NonNull
  public final TextView textArticlePage;

  @NonNull
  public final TextView textArticleTitle;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView textDownload;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final View viewSeparator;

  @NonNull
  public final View viewSeparatorEnd;

  public SearchArticleItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull DownloadButtonView buttonDownload, @NonNull ImageView imageCover,
      @NonNull LinearLayout linearHighlights, @NonNull TextView textArticlePage,
      @NonNull TextView textArticleTitle, @NonNull TextView textDate,
      @NonNull TextView textDownload, @NonNull TextView textTitle, @NonNull View viewSeparator,
      @NonNull View viewSeparatorEnd) {
    this.rootView = rootView;
    this.buttonDownload = buttonDownload;
    this.imageCover = imageCover;
    this.linearHighlights = linearHighlights;
    this.textArticlePage = textArticlePage;
    this.textArticleTitle = textArticleTitle;
    this.textDate = textDate;
    this.textDownload = textDownload;
    this.textTitle = textTitle;
    this.viewSeparator = viewSeparator;
    this.viewSeparatorEnd = viewSeparatorEnd;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchArticleItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchArticleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return the row itself for bind. The caller's parent, if any,
    // still supplies layout parameters, and attaching happens afterwards only when asked.
    View root = inflater.inflate(R.layout.search_article_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchArticleItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order below and stop at the first null, with id keeping the failing id.
    // For example, if buttonDownload and imageCover exist but linearHighlights is missing, the
    // break leaves id as R.id.linearHighlights and the remaining seven lookups are skipped. The
    // message then names that resource.
    missingId: {
      id = R.id.buttonDownload;
      // findViewById returns a generic type, so if the view with this id is not a
      // DownloadButtonView, the implicit cast on assignment throws ClassCastException.
      DownloadButtonView buttonDownload = rootView.findViewById(id);
      if (buttonDownload == null) {
        break missingId;
      }

      id = R.id.imageCover;
      ImageView imageCover = rootView.findViewById(id);
      if (imageCover == null) {
        break missingId;
      }

      id = R.id.linearHighlights;
      LinearLayout linearHighlights = rootView.findViewById(id);
      if (linearHighlights == null) {
        break missingId;
      }

      id = R.id.textArticlePage;
      TextView textArticlePage = rootView.findViewById(id);
      if (textArticlePage == null) {
        break missingId;
      }

      id = R.id.textArticleTitle;
      TextView textArticleTitle = rootView.findViewById(id);
      if (textArticleTitle == null) {
        break missingId;
      }

      id = R.id.textDate;
      TextView textDate = rootView.findViewById(id);
      if (textDate == null) {
        break missingId;
      }

      id = R.id.textDownload;
      TextView textDownload = rootView.findViewById(id);
      if (textDownload == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.viewSeparator;
      View viewSeparator = rootView.findViewById(id);
      if (viewSeparator == null) {
        break missingId;
      }

      id = R.id.viewSeparatorEnd;
      View viewSeparatorEnd = rootView.findViewById(id);
      if (viewSeparatorEnd == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout; any other root type throws ClassCastException.
      return new SearchArticleItemBinding((ConstraintLayout) rootView, buttonDownload, imageCover,
          linearHighlights, textArticlePage, textArticleTitle, textDate, textDownload, textTitle,
          viewSeparator, viewSeparatorEnd);
    }
    // getResourceName gives the id's full name in the form package:id/entry. For an id unknown to
    // the resources, it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
