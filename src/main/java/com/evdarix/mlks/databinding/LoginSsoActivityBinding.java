/*
 * Wraps the SSO login layout, whose root is itself a FallbackView, so rootView and
 * ssoLoginFallbackView are the same object. bind does no id lookup; it only null-checks and casts
 * the view it is given.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdarix.components.view.FallbackView;
import com.evdarix.mlks.R;

public final class LoginSsoActivityBinding implements ViewBinding {
  @NonNull
  public final FallbackView rootView;

  @NonNull
  public final FallbackView ssoLoginFallbackView;

  public LoginSsoActivityBinding(@NonNull FallbackView rootView,
      @NonNull FallbackView ssoLoginFallbackView) {
    this.rootView = rootView;
    this.ssoLoginFallbackView = ssoLoginFallbackView;
  }

  @Override
  @NonNull
  public FallbackView getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginSsoActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginSsoActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; addView does the attaching, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.login_sso_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginSsoActivityBinding bind(@NonNull View rootView) {
    // The @NonNull annotation does not stop a caller from passing null, so null is rejected here
    // with a message naming the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not a FallbackView fails this cast with ClassCastException.
    FallbackView ssoLoginFallbackView = (FallbackView) rootView;

    return new LoginSsoActivityBinding((FallbackView) rootView, ssoLoginFallbackView);
  }
}
