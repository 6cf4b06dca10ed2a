/*
 * Binds the login_mail_view layout to its sign-in form: a title and a description text, two
 * TextInputLayout wrappers, two TextInputEditText fields, and reset-password and submit buttons.
 * bind resolves these eight views one at a time in alphabetical id order and builds the binding
 * only when all are found; otherwise it throws, naming the first absent id. The inflate overloads
 * create the layout and delegate to bind, so each binding they return has all eight fields set.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evdarix.mlks.R;

public final class LoginMailViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView accountLoginDescription;

  @NonNull
  public final TextInputLayout accountLoginIdInputLayout;

  @NonNull
  public final TextInputLayout accountLoginPasswordInputLayout;

  @NonNull
  public final TextView accountLoginTitle;

  @NonNull
  public final TextInputEditText loginMailEmailEditText;

  @NonNull
  public final TextInputEditText loginMailPasswordEditText;

  @NonNull
  public final MaterialButton loginMailResetPasswordButton;

  @NonNull
  public final MaterialButton loginMailSubmitButton;

  /**
   * Parameters follow the lookup order, so the argument list in bind lines up position by
   * position; every value is stored without checks.
   */
  public LoginMailViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView accountLoginDescription,
      @NonNull TextInputLayout accountLoginIdInputLayout,
      @NonNull TextInputLayout accountLoginPasswordInputLayout,
      @NonNull TextView accountLoginTitle, @NonNull TextInputEditText loginMailEmailEditText,
      @NonNull TextInputEditText loginMailPasswordEditText,
      @NonNull MaterialButton loginMailResetPasswordButton,
      @NonNull MaterialButton loginMailSubmitButton) {
    this.rootView = rootView;
    this.accountLoginDescription = accountLoginDescription;
    this.accountLoginIdInputLayout = accountLoginIdInputLayout;
    this.accountLoginPasswordInputLayout = accountLoginPasswordInputLayout;
    this.accountLoginTitle = accountLoginTitle;
    this.loginMailEmailEditText = loginMailEmailEditText;
    this.loginMailPasswordEditText = loginMailPasswordEditText;
    this.loginMailResetPasswordButton = loginMailResetPasswordButton;
    this.loginMailSubmitButton = loginMailSubmitButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginMailViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginMailViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; when attachToParent is true, the root is added to parent after inflation
    // and before bind looks up the children.
    View root = inflater.inflate(R.layout.login_mail_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginMailViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.account_login_description;
      TextView accountLoginDescription = rootView.findViewById(id);
      if (accountLoginDescription == null) {
        break missingId;
      }

      // Each step overwrites id before its lookup, so when the block is left id identifies exactly
      // the view that failed.
      id = R.id.account_login_id_input_layout;
      TextInputLayout accountLoginIdInputLayout = rootView.findViewById(id);
      if (accountLoginIdInputLayout == null) {
        break missingId;
      }

      id = R.id.account_login_password_input_layout;
      TextInputLayout accountLoginPasswordInputLayout = rootView.findViewById(id);
      if (accountLoginPasswordInputLayout == null) {
        break missingId;
      }

      id = R.id.account_login_title;
      TextView accountLoginTitle = rootView.findViewById(id);
      if (accountLoginTitle == null) {
        break missingId;
      }

      // Edit texts are looked up as TextInputEditText, the Material subclass of EditText, so a
      // plain EditText under this id would throw ClassCastException on assignment.
      id = R.id.login_mail_email_edit_text;
      TextInputEditText loginMailEmailEditText = rootView.findViewById(id);
      if (loginMailEmailEditText == null) {
        break missingId;
      }

      id = R.id.login_mail_password_edit_text;
      TextInputEditText loginMailPasswordEditText = rootView.findViewById(id);
      if (loginMailPasswordEditText == null) {
        break missingId;
      }

      id = R.id.login_mail_reset_password_button;
      MaterialButton loginMailResetPasswordButton = rootView.findViewById(id);
      if (loginMailResetPasswordButton == null) {
        break missingId;
      }

      // Last lookup; if only the submit button is absent, the message names
      // login_mail_submit_button after seven successful lookups.
      id = R.id.login_mail_submit_button;
      MaterialButton loginMailSubmitButton = rootView.findViewById(id);
      if (loginMailSubmitButton == null) {
        break missingId;
      }

      return new LoginMailViewBinding((ConstraintLayout) rootView, accountLoginDescription,
          accountLoginIdInputLayout, accountLoginPasswordInputLayout, accountLoginTitle,
          loginMailEmailEditText, loginMailPasswordEditText, loginMailResetPasswordButton,
          loginMailSubmitButton);
    }
    // getResourceName gives the package-qualified type/name form of the id, and concat appends it
    // to the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
