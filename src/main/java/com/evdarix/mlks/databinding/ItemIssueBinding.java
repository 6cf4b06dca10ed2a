/*
 * Wraps the views of the item_issue layout so callers reach the download button, image, dot view
 * and title text through typed final fields instead of repeated lookups. Either inflate overload
 * creates the layout and hands its root to bind, or bind is called on a view that is already
 * inflated. bind finds every child before it runs the constructor, so a binding returned from bind
 * or inflate has every field set.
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
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;
import com.evdarix.mlks.core.ui.issue.KSDotView;
import com.evdarix.mlks.module.kiosk.title.views.DownloadButtonView;

public final class ItemIssueBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; bind casts the given view to ConstraintLayout, so a
   * root of another type fails with ClassCastException.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final DownloadButtonView buttonDownload;

  @NonNull
  public final ImageView image;

  @NonNull
  public final KSDotView itemIssueDot;

  @NonNull
  public final TextView textTitle;

  public ItemIssueBinding(@NonNull ConstraintLayout rootView,
      @NonNull DownloadButtonView buttonDownload, @NonNull ImageView image,
      @NonNull KSDotView itemIssueDot, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonDownload = buttonDownload;
    this.image = image;
    this.itemIssueDot = itemIssueDot;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root while parent still supplies layout
    // params; attaching happens below only when asked.
    View root = inflater.inflate(R.layout.item_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIssueBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.buttonDownload;
      DownloadButtonView buttonDownload = rootView.findViewById(id);
      if (buttonDownload == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.item_issue_dot;
      KSDotView itemIssueDot = rootView.findViewById(id);
      if (itemIssueDot == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      return new ItemIssueBinding((ConstraintLayout) rootView, buttonDownload, image,
          itemIssueDot, textTitle);
    }
    // id still holds the lookup that failed, so when image is absent it is R.id.image, and
    // getResourceName turns it into the qualified resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
