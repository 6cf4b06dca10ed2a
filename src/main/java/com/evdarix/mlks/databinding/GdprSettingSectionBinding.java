/*
 * Binds gdpr_setting_section, a ConstraintLayout holding a title, a description and a
 * SwitchCompat. Callers either inflate the layout, which ends in bind, or hand an existing view to
 * bind. bind resolves the three children in the order description, switch, title. It throws a
 * NullPointerException naming the first absent id, so a returned instance always has all fields
 * non-null.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class GdprSettingSectionBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final TextView gdprSectionDescription;

  @NonNull
  public final SwitchCompat gdprSectionSwitch;

  @NonNull
  public final TextView gdprSectionTitle;

  public GdprSettingSectionBinding(@NonNull ConstraintLayout root,
      @NonNull TextView gdprSectionDescription, @NonNull SwitchCompat gdprSectionSwitch,
      @NonNull TextView gdprSectionTitle) {
    this.root = root;
    this.gdprSectionDescription = gdprSectionDescription;
    this.gdprSectionSwitch = gdprSectionSwitch;
    this.gdprSectionTitle = gdprSectionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static GdprSettingSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false return a detached root that the caller must attach itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GdprSettingSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the section's ConstraintLayout rather than parent, so the cast
    // in bind holds.
    View root = inflater.inflate(R.layout.gdpr_setting_section, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GdprSettingSectionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each id is stored before its lookup, so if both description and title are missing the
      // message names gdpr_section_description, the first one tried.
      id = R.id.gdpr_section_description;
      TextView gdprSectionDescription = (TextView) rootView.findViewById(id);
      if (gdprSectionDescription == null) {
        break missingId;
      }

      id = R.id.gdpr_section_switch;
      SwitchCompat gdprSectionSwitch = (SwitchCompat) rootView.findViewById(id);
      if (gdprSectionSwitch == null) {
        break missingId;
      }

      id = R.id.gdpr_section_title;
      TextView gdprSectionTitle = (TextView) rootView.findViewById(id);
      if (gdprSectionTitle == null) {
        break missingId;
      }

      // The root is cast only after all three lookups succeed; a root of another type then throws
      // ClassCastException.
      return new GdprSettingSectionBinding((ConstraintLayout) rootView, gdprSectionDescription,
          gdprSectionSwitch, gdprSectionTitle);
    }
    // getResourceName yields package:id/entry, so a missing switch produces a message ending in
    // id/gdpr_section_switch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
