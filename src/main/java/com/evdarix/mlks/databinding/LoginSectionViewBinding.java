/*
 * Wraps the login section layout, a ConstraintLayout root with one title TextView, in typed
 * fields. Both inflate overloads end in bind, which finds the title by id and throws with the
 * resource name if it is absent.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class LoginSectionViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView loginSectionTitle;

  public LoginSectionViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView loginSectionTitle) {
    this.rootView = rootView;
    this.loginSectionTitle = loginSectionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginSectionViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginSectionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater give the root the parent's layout params without
    // attaching it; addView below attaches it, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.login_section_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginSectionViewBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block past the return, and id still holds the id
    // that was not found.
    missingId: {
      id = R.id.login_section_title;
      TextView loginSectionTitle = rootView.findViewById(id);
      if (loginSectionTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout, or it throws
      // ClassCastException.
      return new LoginSectionViewBinding((ConstraintLayout) rootView, loginSectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
