/*
 * Binds the fragment_base_web_view layout, a ConstraintLayout root with five required child views,
 * among them a WebView, a ProgressBar and an AppCompatImageView. inflate builds the tree and bind
 * gathers the five children into final fields, so callers reach them without repeating lookups.
 * bind rejects a tree that lacks any of them.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FragmentBaseWebViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final WebView customWebView;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final TextView oupsTextView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final AppCompatImageView smileyIcon;

  public FragmentBaseWebViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull WebView customWebView, @NonNull LinearLayout errorLayout,
      @NonNull TextView oupsTextView, @NonNull ProgressBar progressBar,
      @NonNull AppCompatImageView smileyIcon) {
    this.rootView = rootView;
    this.customWebView = customWebView;
    this.errorLayout = errorLayout;
    this.oupsTextView = oupsTextView;
    this.progressBar = progressBar;
    this.smileyIcon = smileyIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBaseWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBaseWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToParent false resolves the root's layout params for
    // that parent without adding it; the next step attaches it, which requires a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_base_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBaseWebViewBinding bind(@NonNull View rootView) {
    int id = R.id.customWebView;
    // The lookups run in a fixed order, and id is updated before each one. For example, if
    // customWebView and errorLayout exist but oupsTextView does not, the break leaves id equal to
    // R.id.oupsTextView, and progressBar and smileyIcon are never searched.
    missingId: {
      // findViewById checks rootView and then all of its descendants, so these views may sit at
      // any depth in the layout; a view of the wrong class under an ID throws ClassCastException
      // here.
      WebView customWebView = (WebView) rootView.findViewById(id);
      if (customWebView == null) {
        break missingId;
      }

      id = R.id.errorLayout;
      LinearLayout errorLayout = (LinearLayout) rootView.findViewById(id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.oupsTextView;
      TextView oupsTextView = (TextView) rootView.findViewById(id);
      if (oupsTextView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = (ProgressBar) rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.smileyIcon;
      AppCompatImageView smileyIcon = (AppCompatImageView) rootView.findViewById(id);
      if (smileyIcon == null) {
        break missingId;
      }

      return new FragmentBaseWebViewBinding((ConstraintLayout) rootView, customWebView, errorLayout,
          oupsTextView, progressBar, smileyIcon);
    }
    // getResourceName returns the full package:type/entry name, so the exception text identifies
    // the missing ID by its name in the layout resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
