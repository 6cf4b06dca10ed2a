/*
 * Wraps the review article layout: a ScrollView root holding a FrameLayout named
 * descriptionContainer. Both inflate overloads end in bind, which looks up that container by id.
 * If the container is missing, bind throws a NullPointerException naming the missing resource.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class ReviewArticleFragmentBinding implements ViewBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final FrameLayout descriptionContainer;

  public ReviewArticleFragmentBinding(@NonNull ScrollView rootView,
      @NonNull FrameLayout descriptionContainer) {
    this.rootView = rootView;
    this.descriptionContainer = descriptionContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ReviewArticleFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReviewArticleFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives the root its layout params without attaching it; addView attaches it, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.review_article_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReviewArticleFragmentBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block past the return, and id is left holding the
    // missing id for the message below.
    missingId: {
      id = R.id.descriptionContainer;
      FrameLayout descriptionContainer = rootView.findViewById(id);
      if (descriptionContainer == null) {
        break missingId;
      }

      // The root must be a ScrollView; any other root type throws ClassCastException.
      return new ReviewArticleFragmentBinding((ScrollView) rootView, descriptionContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
