/*
 * Binds the feed_item_article_double layout. Its ConstraintLayout root holds the app, description2
 * and title text views, a banner FrameLayout, a picture ImageView and a guide Guideline. inflate
 * builds the tree, and bind resolves all six children in a fixed order, returning a binding only
 * when every one exists.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FeedItemArticleDoubleBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView app;

  @NonNull
  public final FrameLayout banner;

  @NonNull
  public final TextView description2;

  @NonNull
  public final Guideline guide;

  @NonNull
  public final ImageView picture;

  @NonNull
  public final TextView title;

  /**
   * Each argument is expected to be a child of rootView; bind is the path that checks this.
   */
  public FeedItemArticleDoubleBinding(@NonNull ConstraintLayout rootView, @NonNull TextView app,
      @NonNull FrameLayout banner, @NonNull TextView description2, @NonNull Guideline guide,
      @NonNull ImageView picture, @NonNull TextView title) {
    this.rootView = rootView;
    this.app = app;
    this.banner = banner;
    this.description2 = description2;
    this.guide = guide;
    this.picture = picture;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedItemArticleDoubleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedItemArticleDoubleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent is allowed only while attachToParent is false.
    View root = inflater.inflate(R.layout.feed_item_article_double, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedItemArticleDoubleBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each lookup, so after a break it identifies the view that was not
    // found. For example, a layout lacking only guide reports guide, even though app, banner and
    // description2 were found.
    missingId: {
      id = R.id.app;
      TextView app = rootView.findViewById(id);
      if (app == null) {
        break missingId;
      }

      id = R.id.banner;
      FrameLayout banner = rootView.findViewById(id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.description2;
      TextView description2 = rootView.findViewById(id);
      if (description2 == null) {
        break missingId;
      }

      id = R.id.guide;
      // The Guideline is required like the visible views; if it is absent, the whole bind fails.
      Guideline guide = rootView.findViewById(id);
      if (guide == null) {
        break missingId;
      }

      id = R.id.picture;
      ImageView picture = rootView.findViewById(id);
      if (picture == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so any other root type throws ClassCastException.
      return new FeedItemArticleDoubleBinding((ConstraintLayout) rootView, app, banner,
          description2, guide, picture, title);
    }
    // Reached only through a break. The message holds the resource name of the first missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
