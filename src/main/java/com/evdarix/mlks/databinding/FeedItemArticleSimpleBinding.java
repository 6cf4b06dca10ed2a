/*
 * Binds the feed_item_article_simple layout. Its LinearLayout root holds the app, description2 and
 * title text views, a banner FrameLayout, a bottomContainer ConstraintLayout and a picture
 * ImageView. inflate builds the tree, and bind resolves all six children before constructing the
 * binding, throwing on the first one not found.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FeedItemArticleSimpleBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView app;

  @NonNull
  public final FrameLayout banner;

  @NonNull
  public final ConstraintLayout bottomContainer;

  @NonNull
  public final TextView description2;

  @NonNull
  public final ImageView picture;

  @NonNull
  public final TextView title;

  /**
   * Fields are assigned as given; bind is where the non-null children are checked.
   */
  public FeedItemArticleSimpleBinding(@NonNull LinearLayout rootView, @NonNull TextView app,
      @NonNull FrameLayout banner, @NonNull ConstraintLayout bottomContainer,
      @NonNull TextView description2, @NonNull ImageView picture, @NonNull TextView title) {
    this.rootView = rootView;
    this.app = app;
    this.banner = banner;
    this.bottomContainer = bottomContainer;
    this.description2 = description2;
    this.picture = picture;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedItemArticleSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate: there is no parent and so no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedItemArticleSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.feed_item_article_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedItemArticleSimpleBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is app, banner, bottomContainer, description2, picture, title. A break at any
    // step leaves that step's id in id, so the error names the first missing view in that order.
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

      id = R.id.bottomContainer;
      // bottomContainer is a required child; if the layout lacks it, binding fails even when the
      // later views exist.
      ConstraintLayout bottomContainer = rootView.findViewById(id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.description2;
      TextView description2 = rootView.findViewById(id);
      if (description2 == null) {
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

      // The root must be a LinearLayout; a ConstraintLayout root, for example, throws
      // ClassCastException on this cast.
      return new FeedItemArticleSimpleBinding((LinearLayout) rootView, app, banner, bottomContainer,
          description2, picture, title);
    }
    // Resolves the failing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
