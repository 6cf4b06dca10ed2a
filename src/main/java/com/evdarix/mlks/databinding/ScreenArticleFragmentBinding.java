/*
 * Wraps the article screen layout: a ConstraintLayout root holding a CustomWebView. Both inflate
 * overloads funnel into bind, which looks the web view up by id and throws NullPointerException
 * naming the id if it is absent. As a result, screenArticleFragmentWebview is never null once a
 * binding exists.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;
import com.evdarix.mlks.module.feed.article.CustomWebView;

public final class ScreenArticleFragmentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final CustomWebView screenArticleFragmentWebview;

  public ScreenArticleFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull CustomWebView screenArticleFragmentWebview) {
    this.rootView = rootView;
    this.screenArticleFragmentWebview = screenArticleFragmentWebview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenArticleFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from one; the caller places it in a
    // hierarchy later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenArticleFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the call returns the inflated root, not the parent; attaching is done
    // separately and only when asked.
    View root = inflater.inflate(R.layout.screen_article_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenArticleFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.screen_article_fragment_webview;
      CustomWebView screenArticleFragmentWebview = rootView.findViewById(id);
      if (screenArticleFragmentWebview == null) {
        break missingId;
      }

      // Casting requires the layout root to be a ConstraintLayout; any other type throws
      // ClassCastException.
      return new ScreenArticleFragmentBinding((ConstraintLayout) rootView,
          screenArticleFragmentWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
