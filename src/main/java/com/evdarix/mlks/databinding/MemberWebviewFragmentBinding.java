/*
 * Wraps the member web view layout, whose root is itself a WebView, so rootView and
 * memberWebviewFragmentWebview are the same object. inflate builds the view, optionally attaches
 * it, and hands it to bind, which does no id lookup.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class MemberWebviewFragmentBinding implements ViewBinding {
  @NonNull
  public final WebView rootView;

  @NonNull
  public final WebView memberWebviewFragmentWebview;

  public MemberWebviewFragmentBinding(@NonNull WebView rootView,
      @NonNull WebView memberWebviewFragmentWebview) {
    this.rootView = rootView;
    this.memberWebviewFragmentWebview = memberWebviewFragmentWebview;
  }

  @Override
  @NonNull
  public WebView getRoot() {
    return rootView;
  }

  @NonNull
  public static MemberWebviewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MemberWebviewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; addView does the attaching, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.member_webview_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MemberWebviewFragmentBinding bind(@NonNull View rootView) {
    // The @NonNull annotation does not stop a caller from passing null, so null is rejected here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a WebView fails this cast with ClassCastException.
    WebView memberWebviewFragmentWebview = (WebView) rootView;

    return new MemberWebviewFragmentBinding((WebView) rootView, memberWebviewFragmentWebview);
  }
}
