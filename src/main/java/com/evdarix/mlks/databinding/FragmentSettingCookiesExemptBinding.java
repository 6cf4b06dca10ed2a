/*
 * Binds fragment_setting_cookies_exempt, a layout rooted in a NestedScrollView that holds a
 * description, a SwitchCompat with its title, a header text and a save button. inflate produces
 * the root view and hands it to bind. bind finds each child by id in the order the fields are
 * declared, and the first null result stops the search and becomes a NullPointerException naming
 * that id. A successful bind therefore yields an instance whose fields are all non-null, with root
 * and gdprRecycler being the same scroll view.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FragmentSettingCookiesExemptBinding implements ViewBinding {
  @NonNull
  public final NestedScrollView root;

  @NonNull
  public final TextView cookiesExemptFunctioningDescription;

  @NonNull
  public final SwitchCompat cookiesExemptFunctioningSwitch;

  @NonNull
  public final TextView cookiesExemptFunctioningTitle;

  @NonNull
  public final TextView cookiesExemptHeaderDescription;

  /**
   * Holds the same NestedScrollView as root, because bind assigns it from the root rather than
   * from an id lookup.
   */
  @NonNull
  public final NestedScrollView gdprRecycler;

  @NonNull
  public final TextView saveButton;

  public FragmentSettingCookiesExemptBinding(@NonNull NestedScrollView root,
      @NonNull TextView cookiesExemptFunctioningDescription,
      @NonNull SwitchCompat cookiesExemptFunctioningSwitch,
      @NonNull TextView cookiesExemptFunctioningTitle,
      @NonNull TextView cookiesExemptHeaderDescription, @NonNull NestedScrollView gdprRecycler,
      @NonNull TextView saveButton) {
    this.root = root;
    this.cookiesExemptFunctioningDescription = cookiesExemptFunctioningDescription;
    this.cookiesExemptFunctioningSwitch = cookiesExemptFunctioningSwitch;
    this.cookiesExemptFunctioningTitle = cookiesExemptFunctioningTitle;
    this.cookiesExemptHeaderDescription = cookiesExemptHeaderDescription;
    this.gdprRecycler = gdprRecycler;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return root;
  }

  @NonNull
  public static FragmentSettingCookiesExemptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingCookiesExemptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value equal to the inflated NestedScrollView. With true,
    // inflate would return parent instead and the cast in bind would fail unless parent were
    // itself a NestedScrollView.
    View root = inflater.inflate(R.layout.fragment_setting_cookies_exempt, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true; a null parent here throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingCookiesExemptBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is assigned before each lookup, so at a break it holds exactly the id that failed,
      // which is what the error message reports.
      id = R.id.cookies_exempt_functioning_description;
      TextView cookiesExemptFunctioningDescription = (TextView) rootView.findViewById(id);
      if (cookiesExemptFunctioningDescription == null) {
        break missingId;
      }

      id = R.id.cookies_exempt_functioning_switch;
      SwitchCompat cookiesExemptFunctioningSwitch = (SwitchCompat) rootView.findViewById(id);
      if (cookiesExemptFunctioningSwitch == null) {
        break missingId;
      }

      id = R.id.cookies_exempt_functioning_title;
      TextView cookiesExemptFunctioningTitle = (TextView) rootView.findViewById(id);
      if (cookiesExemptFunctioningTitle == null) {
        break missingId;
      }

      id = R.id.cookies_exempt_header_description;
      TextView cookiesExemptHeaderDescription = (TextView) rootView.findViewById(id);
      if (cookiesExemptHeaderDescription == null) {
        break missingId;
      }

      // No lookup happens for gdprRecycler, so it can never take the missing-id path, but
      // save_button is still checked after it.
      NestedScrollView gdprRecycler = (NestedScrollView) rootView;

      id = R.id.save_button;
      TextView saveButton = (TextView) rootView.findViewById(id);
      if (saveButton == null) {
        break missingId;
      }

      // The casts to NestedScrollView throw ClassCastException if the layout's root is another
      // type; that happens only after every lookup has succeeded.
      return new FragmentSettingCookiesExemptBinding((NestedScrollView) rootView,
          cookiesExemptFunctioningDescription, cookiesExemptFunctioningSwitch,
          cookiesExemptFunctioningTitle, cookiesExemptHeaderDescription, gdprRecycler, saveButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
