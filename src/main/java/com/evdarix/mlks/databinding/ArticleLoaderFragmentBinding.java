/*
 * Binds the article_loader_fragment layout, whose ConstraintLayout root holds an error-message
 * button, an error-message text view and a progress bar. inflate creates the view tree and hands
 * it to bind. bind resolves the three children by id before building the binding, so no binding is
 * created with a missing child.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class ArticleLoaderFragmentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button articleLoadingErrorMessageButton;

  @NonNull
  public final TextView articleLoadingErrorMessageTextView;

  @NonNull
  public final ProgressBar articleLoadingProgressBar;

  public ArticleLoaderFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button articleLoadingErrorMessageButton,
      @NonNull TextView articleLoadingErrorMessageTextView,
      @NonNull ProgressBar articleLoadingProgressBar) {
    this.rootView = rootView;
    this.articleLoadingErrorMessageButton = articleLoadingErrorMessageButton;
    this.articleLoadingErrorMessageTextView = articleLoadingErrorMessageTextView;
    this.articleLoadingProgressBar = articleLoadingProgressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleLoaderFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleLoaderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Calling with attachToParent true and a null parent fails at addView, so a parent is required
    // whenever attaching.
    View root = inflater.inflate(R.layout.article_loader_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleLoaderFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order and stop at the first absent view. The break skips the return
    // and leaves that view's id in id for the error below.
    missingId: {
      id = R.id.article_loading_error_message_button;
      Button articleLoadingErrorMessageButton = rootView.findViewById(id);
      if (articleLoadingErrorMessageButton == null) {
        break missingId;
      }

      id = R.id.article_loading_error_message_text_view;
      TextView articleLoadingErrorMessageTextView = rootView.findViewById(id);
      if (articleLoadingErrorMessageTextView == null) {
        break missingId;
      }

      id = R.id.article_loading_progress_bar;
      ProgressBar articleLoadingProgressBar = rootView.findViewById(id);
      if (articleLoadingProgressBar == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a ConstraintLayout throws
      // ClassCastException.
      return new ArticleLoaderFragmentBinding((ConstraintLayout) rootView,
          articleLoadingErrorMessageButton, articleLoadingErrorMessageTextView,
          articleLoadingProgressBar);
    }
    // The thrown NullPointerException carries the resource name of the missing id rather than its
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
