/*
 * Binds the fragment_setting_gdpr layout: a NestedScrollView root holding four same-shaped
 * sections (ads, analytics, crash, functioning). Each section has a title, a description, a
 * SwitchCompat and a ConstraintLayout Group. The layout also holds a header description, two
 * exempt-cookie texts, and accept-all and save buttons. inflate produces the root and passes it to
 * bind. bind resolves twenty-one children by id in field declaration order and stops at the first
 * missing one with a NullPointerException carrying its resource name. gdprRecycler is not looked
 * up, since it is the root itself, so a successful call gives an instance whose fields are all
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
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.mlks.R;

public final class FragmentSettingGdprBinding implements ViewBinding {
  @NonNull
  public final NestedScrollView root;

  @NonNull
  public final TextView acceptAllButton;

  @NonNull
  public final TextView gdprAdsDescription;

  /**
   * A ConstraintLayout Group refers to other views by id, so a visibility change on it reaches
   * every view it references; which views those are is set in the layout, not here.
   */
  @NonNull
  public final Group gdprAdsGroup;

  @NonNull
  public final SwitchCompat gdprAdsSwitch;

  @NonNull
  public final TextView gdprAdsTitle;

  @NonNull
  public final TextView gdprAnalyticsDescription;

  @NonNull
  public final Group gdprAnalyticsGroup;

  @NonNull
  public final SwitchCompat gdprAnalyticsSwitch;

  @NonNull
  public final TextView gdprAnalyticsTitle;

  @NonNull
  public final TextView gdprCrashDescription;

  @NonNull
  public final Group gdprCrashGroup;

  @NonNull
  public final SwitchCompat gdprCrashSwitch;

  @NonNull
  public final TextView gdprCrashTitle;

  @NonNull
  public final TextView gdprExemptCookie;

  @NonNull
  public final TextView gdprExemptLearnMore;

  @NonNull
  public final TextView gdprFunctioningDescription;

  @NonNull
  public final Group gdprFunctioningGroup;

  @NonNull
  public final SwitchCompat gdprFunctioningSwitch;

  @NonNull
  public final TextView gdprFunctioningTitle;

  @NonNull
  public final TextView gdprHeaderDescription;

  /**
   * Same object as root, because bind takes it from the root view rather than from a lookup.
   */
  @NonNull
  public final NestedScrollView gdprRecycler;

  @NonNull
  public final TextView saveButton;

  /**
   * Views are taken positionally in field order. Most arguments share the type TextView, so
   * swapping two in a call still compiles but binds the wrong widget to a field.
   */
  public FragmentSettingGdprBinding(@NonNull NestedScrollView root,
      @NonNull TextView acceptAllButton, @NonNull TextView gdprAdsDescription,
      @NonNull Group gdprAdsGroup, @NonNull SwitchCompat gdprAdsSwitch,
      @NonNull TextView gdprAdsTitle, @NonNull TextView gdprAnalyticsDescription,
      @NonNull Group gdprAnalyticsGroup, @NonNull SwitchCompat gdprAnalyticsSwitch,
      @NonNull TextView gdprAnalyticsTitle, @NonNull TextView gdprCrashDescription,
      @NonNull Group gdprCrashGroup, @NonNull SwitchCompat gdprCrashSwitch,
      @NonNull TextView gdprCrashTitle, @NonNull TextView gdprExemptCookie,
      @NonNull TextView gdprExemptLearnMore, @NonNull TextView gdprFunctioningDescription,
      @NonNull Group gdprFunctioningGroup, @NonNull SwitchCompat gdprFunctioningSwitch,
      @NonNull TextView gdprFunctioningTitle, @NonNull TextView gdprHeaderDescription,
      @NonNull NestedScrollView gdprRecycler, @NonNull TextView saveButton) {
    this.root = root;
    this.acceptAllButton = acceptAllButton;
    this.gdprAdsDescription = gdprAdsDescription;
    this.gdprAdsGroup = gdprAdsGroup;
    this.gdprAdsSwitch = gdprAdsSwitch;
    this.gdprAdsTitle = gdprAdsTitle;
    this.gdprAnalyticsDescription = gdprAnalyticsDescription;
    this.gdprAnalyticsGroup = gdprAnalyticsGroup;
    this.gdprAnalyticsSwitch = gdprAnalyticsSwitch;
    this.gdprAnalyticsTitle = gdprAnalyticsTitle;
    this.gdprCrashDescription = gdprCrashDescription;
    this.gdprCrashGroup = gdprCrashGroup;
    this.gdprCrashSwitch = gdprCrashSwitch;
    this.gdprCrashTitle = gdprCrashTitle;
    this.gdprExemptCookie = gdprExemptCookie;
    this.gdprExemptLearnMore = gdprExemptLearnMore;
    this.gdprFunctioningDescription = gdprFunctioningDescription;
    this.gdprFunctioningGroup = gdprFunctioningGroup;
    this.gdprFunctioningSwitch = gdprFunctioningSwitch;
    this.gdprFunctioningTitle = gdprFunctioningTitle;
    this.gdprHeaderDescription = gdprHeaderDescription;
    this.gdprRecycler = gdprRecycler;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return root;
  }

  @NonNull
  public static FragmentSettingGdprBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false give a detached root whose XML layout parameters are not applied by
    // a parent; the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingGdprBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the NestedScrollView root itself. With true, inflate would
    // return parent and the NestedScrollView cast in bind would fail.
    View root = inflater.inflate(R.layout.fragment_setting_gdpr, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, and parent must then be non-null or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingGdprBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // The first break wins: if both accept_all_button and save_button are absent, only
      // accept_all_button is named in the message, and later ids are not checked.
      id = R.id.accept_all_button;
      TextView acceptAllButton = (TextView) rootView.findViewById(id);
      if (acceptAllButton == null) {
        break missingId;
      }

      id = R.id.gdpr_ads_description;
      TextView gdprAdsDescription = (TextView) rootView.findViewById(id);
      if (gdprAdsDescription == null) {
        break missingId;
      }

      id = R.id.gdpr_ads_group;
      // If an element with this id exists but is not a Group, the cast throws ClassCastException
      // instead of the missing-view error, so the message below covers only absent ids.
      Group gdprAdsGroup = (Group) rootView.findViewById(id);
      if (gdprAdsGroup == null) {
        break missingId;
      }

      id = R.id.gdpr_ads_switch;
      SwitchCompat gdprAdsSwitch = (SwitchCompat) rootView.findViewById(id);
      if (gdprAdsSwitch == null) {
        break missingId;
      }

      id = R.id.gdpr_ads_title;
      TextView gdprAdsTitle = (TextView) rootView.findViewById(id);
      if (gdprAdsTitle == null) {
        break missingId;
      }

      id = R.id.gdpr_analytics_description;
      TextView gdprAnalyticsDescription = (TextView) rootView.findViewById(id);
      if (gdprAnalyticsDescription == null) {
        break missingId;
      }

      id = R.id.gdpr_analytics_group;
      Group gdprAnalyticsGroup = (Group) rootView.findViewById(id);
      if (gdprAnalyticsGroup == null) {
        break missingId;
      }

      id = R.id.gdpr_analytics_switch;
      SwitchCompat gdprAnalyticsSwitch = (SwitchCompat) rootView.findViewById(id);
      if (gdprAnalyticsSwitch == null) {
        break missingId;
      }

      id = R.id.gdpr_analytics_title;
      TextView gdprAnalyticsTitle = (TextView) rootView.findViewById(id);
      if (gdprAnalyticsTitle == null) {
        break missingId;
      }

      id = R.id.gdpr_crash_description;
      TextView gdprCrashDescription = (TextView) rootView.findViewById(id);
      if (gdprCrashDescription == null) {
        break missingId;
      }

      id = R.id.gdpr_crash_group;
      Group gdprCrashGroup = (Group) rootView.findViewById(id);
      if (gdprCrashGroup == null) {
        break missingId;
      }

      id = R.id.gdpr_crash_switch;
      SwitchCompat gdprCrashSwitch = (SwitchCompat) rootView.findViewById(id);
      if (gdprCrashSwitch == null) {
        break missingId;
      }

      id = R.id.gdpr_crash_title;
      TextView gdprCrashTitle = (TextView) rootView.findViewById(id);
      if (gdprCrashTitle == null) {
        break missingId;
      }

      // The two exempt-cookie texts are required like every other child; a layout variant without
      // them fails here even though they sit outside the four switch sections.
      id = R.id.gdpr_exempt_cookie;
      TextView gdprExemptCookie = (TextView) rootView.findViewById(id);
      if (gdprExemptCookie == null) {
        break missingId;
      }

      id = R.id.gdpr_exempt_learn_more;
      TextView gdprExemptLearnMore = (TextView) rootView.findViewById(id);
      if (gdprExemptLearnMore == null) {
        break missingId;
      }

      id = R.id.gdpr_functioning_description;
      TextView gdprFunctioningDescription = (TextView) rootView.findViewById(id);
      if (gdprFunctioningDescription == null) {
        break missingId;
      }

      id = R.id.gdpr_functioning_group;
      Group gdprFunctioningGroup = (Group) rootView.findViewById(id);
      if (gdprFunctioningGroup == null) {
        break missingId;
      }

      id = R.id.gdpr_functioning_switch;
      SwitchCompat gdprFunctioningSwitch = (SwitchCompat) rootView.findViewById(id);
      if (gdprFunctioningSwitch == null) {
        break missingId;
      }

      id = R.id.gdpr_functioning_title;
      TextView gdprFunctioningTitle = (TextView) rootView.findViewById(id);
      if (gdprFunctioningTitle == null) {
        break missingId;
      }

      id = R.id.gdpr_header_description;
      TextView gdprHeaderDescription = (TextView) rootView.findViewById(id);
      if (gdprHeaderDescription == null) {
        break missingId;
      }

      // Assigned from the root with no lookup, so this step cannot break out, and root and
      // gdprRecycler end up as one object.
      NestedScrollView gdprRecycler = (NestedScrollView) rootView;

      // save_button is checked last, so it is reported missing only when all twenty earlier
      // children were found.
      id = R.id.save_button;
      TextView saveButton = (TextView) rootView.findViewById(id);
      if (saveButton == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter order exactly; this cast to
      // NestedScrollView throws ClassCastException if the layout root has another type.
      return new FragmentSettingGdprBinding((NestedScrollView) rootView, acceptAllButton,
          gdprAdsDescription, gdprAdsGroup, gdprAdsSwitch, gdprAdsTitle, gdprAnalyticsDescription,
          gdprAnalyticsGroup, gdprAnalyticsSwitch, gdprAnalyticsTitle, gdprCrashDescription,
          gdprCrashGroup, gdprCrashSwitch, gdprCrashTitle, gdprExemptCookie, gdprExemptLearnMore,
          gdprFunctioningDescription, gdprFunctioningGroup, gdprFunctioningSwitch,
          gdprFunctioningTitle, gdprHeaderDescription, gdprRecycler, saveButton);
    }
    // getResourceName gives a readable package:id/entry form, so a missing save button yields a
    // message ending in id/save_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
