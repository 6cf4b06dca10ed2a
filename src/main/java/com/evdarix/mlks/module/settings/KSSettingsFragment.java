/*
 * Builds a settings screen in code from the app configuration. It holds a notification switch,
 * optional download toggles, and optionally one auto-download switch per catalog title. Each
 * download switch is set from a stored boolean when built and writes that boolean back on change;
 * per-title switches also emit add or remove events. The notification switch cannot change the
 * system setting itself: a mismatch sends the user to the system notification screen, and onStart
 * later aligns the switch and a stored flag with the real state. notificationSwitch is created in
 * onCreateContentView, which must run before syncNotificationSwitch.
 */
package com.evdarix.mlks.module.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextSettings;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.utilities.model.KSSetting;
import com.evdarix.mlks.module.base.KSDialogFragment;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Locale;

public final class KSSettingsFragment extends KSDialogFragment {

  // ---------------
  // Properties
  // ----------

  public KSSettingsOptionView notificationSwitch;


  // ----------------
  // Public interface
  // ----------------

  public final boolean isSystemNotificationEnabled() {
    // Reports whether the system allows this app's notifications. The switch mirrors this value
    // rather than a stored preference.
    return NotificationManagerCompat.from(mRootActivity).areNotificationsEnabled();
  }

  private void onNotificationSwitchChanged(CompoundButton buttonView, boolean isChecked) {
    // Need to ask the user to go to settings if needed.
    if (isSystemNotificationEnabled() != isChecked) {
      openNotificationSettings();
    }
  }


  // ------------------
  // Inner Logic Method
  // ------------------

  public final void openNotificationSettings() {
    Intent intent = new Intent();
    if (mRootActivity == null) return;

    // From Android O the package goes in EXTRA_APP_PACKAGE. Older versions get the package and uid
    // under plain string keys instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, mRootActivity.getPackageName());
    } else {
      intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra("app_package", mRootActivity.getPackageName());
      intent.putExtra("app_uid", mRootActivity.getApplicationInfo().uid);
    }
    mRootActivity.startActivity(intent);
  }

  public final void syncNotificationSwitch() {
    // Before the switch is updated, the current system state is stored in the default shared
    // preferences under SP_NOTIFICATION_ENABLED.
    boolean isEnabled = isSystemNotificationEnabled();
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mRootActivity);
    sp.edit().putBoolean("SP_NOTIFICATION_ENABLED", isEnabled).apply();

    // Checking the switch may call onNotificationSwitchChanged, but the new value equals the
    // system state, so no settings screen opens.
    notificationSwitch.setSwitchChecked(isEnabled);
  }

  // -------------------
  // View Init and close
  // -------------------

  @Override
  public String getTitle(@NonNull Context context) {
    return context.getString(R.string.settings_title);
  }

  @Override
  @Nullable
  public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (mRootActivity == null) return null;
    // Screen density sets the divider height to about one dp. For example, at density 2.75
    // Math.round gives 3 pixels.
    final float density = getResources().getDisplayMetrics().density;
    KSConfiguration configuration = mRootActivity.getAppConfiguration();
    KCContextSettings settings = mRootActivity.getKC().settings();
    KCContext kcContext = mRootActivity.getKCContext();
    int padding = configuration.themeDefaultPadding(mRootActivity);
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mRootActivity);

    // Scroll view
    ScrollView scrollView = new ScrollView(mRootActivity);

    // Section Container
    CardView sectionContainerView = new CardView(mRootActivity);
    sectionContainerView.setCardElevation(10.0f);
    scrollView.addView(sectionContainerView);

    // Content Container
    LinearLayout contentView = new LinearLayout(mRootActivity);
    contentView.setOrientation(LinearLayout.VERTICAL);
    sectionContainerView.addView(contentView);

    // Notification Title
    TextView notificationTitleView = new TextView(mRootActivity);
    notificationTitleView.setTextSize(configuration.settingsOptionTitleFontSize());
    notificationTitleView.setTextColor(configuration.settingsOptionTitleColor());
    notificationTitleView.setTypeface(configuration.settingsOptionTitleFontFace(mRootActivity));
    notificationTitleView.setText(R.string.settings_notification_title);
    notificationTitleView.setPadding(padding, padding, 0, 0);
    contentView.addView(notificationTitleView);

    // Notifications
    LinearLayout notifications = new LinearLayout(mRootActivity);
    notifications.setOrientation(LinearLayout.VERTICAL);
    // With SHOW_DIVIDER_END this draws a grey line under the last row. Its width follows the
    // container's measured width, so the line spans the section.
    notifications.setDividerDrawable(new ColorDrawable(Color.LTGRAY) {
      @Override
      public int getIntrinsicHeight() {
        return Math.round(density);
      }

      @Override
      public int getIntrinsicWidth() {
        return notifications.getMeasuredWidth();
      }
    });
    notifications.setShowDividers(LinearLayout.SHOW_DIVIDER_END);
    contentView.addView(notifications);

    notificationSwitch = new KSSettingsOptionView(mRootActivity);
    notificationSwitch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    notificationSwitch.setName(getString(R.string.settings_notification_text));
    notificationSwitch.setSwitchChecked(isSystemNotificationEnabled());
    notificationSwitch.setOnSwitchCheckedChangeListener((buttonView, isChecked) -> onNotificationSwitchChanged(buttonView, isChecked));
    notifications.addView(notificationSwitch);

    // Auto download title
    if (configuration.settingsShowAutoDownloadLabel()) {
      TextView autodownloadTitleView = new TextView(mRootActivity);
      autodownloadTitleView.setTextSize(configuration.settingsOptionTitleFontSize());
      autodownloadTitleView.setTextColor(configuration.settingsOptionTitleColor());
      autodownloadTitleView.setTypeface(configuration.settingsOptionTitleFontFace(mRootActivity));
      autodownloadTitleView.setText(R.string.settings_label_download);
      autodownloadTitleView.setPadding(padding, padding, 0, 0);
      contentView.addView(autodownloadTitleView);
    }

    // Holds the WiFi, single auto-download and add-ins toggles in that order; each is added only
    // when its flag is on.
    LinearLayout autodownload = new LinearLayout(mRootActivity);
    autodownload.setOrientation(LinearLayout.VERTICAL);
    autodownload.setDividerDrawable(new ColorDrawable(Color.LTGRAY) {
      @Override
      public int getIntrinsicHeight() {
        return Math.round(density);
      }

      @Override
      public int getIntrinsicWidth() {
        return autodownload.getMeasuredWidth();
      }
    });
    autodownload.setShowDividers(LinearLayout.SHOW_DIVIDER_END);
    contentView.addView(autodownload);

    // WIFI Only
    if (configuration.settingsShowWifiDownloadOnlySetting()) {
      KSSettingsOptionView view = new KSSettingsOptionView(mRootActivity);
      view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      view.setName(getString(R.string.settings_cell_download_wifionly_title));
      // Read through the KC context and written through the activity. Each change is also passed
      // to the KC settings through setIsWifiOnly.
      view.setSwitchChecked(KSSetting.getBoolean(kcContext, "WIFI_ONLY", false));
      view.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          KSSetting.setBoolean(mRootActivity, "WIFI_ONLY", isChecked);
          settings.setIsWifiOnly(isChecked);
        }
      });

      autodownload.addView(view);
    }


    // This single switch shows only when the title picker is off. With both flags on, the
    // per-title list further down replaces it, so at most one of the two appears.
    if (configuration.settingsShowAutoDownloadLastIssueSetting() && !configuration.settingsShowAutoDownloadLastIssueTitlePicker()) {
      KSSettingsOptionView view = new KSSettingsOptionView(mRootActivity);
      view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      view.setName(getString(R.string.settings_cell_download_automatically_title));
      view.setSwitchChecked(KSSetting.getBoolean(kcContext, "AUTO_DOWNLOAD_TITLE", false));
      view.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          KSSetting.setBoolean(mRootActivity, "AUTO_DOWNLOAD_TITLE", isChecked);
        }
      });

      autodownload.addView(view);
    }

    // Add ins download
    if (configuration.settingsShowAutoDownloadAddInsSetting()) {
      KSSettingsOptionView view = new KSSettingsOptionView(mRootActivity);
      view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      view.setName(getString(R.string.settings_cell_download_automatically_addins_title));
      view.setSwitchChecked(KSSetting.getBoolean(kcContext, "AUTO_DOWNLOAD_ADDINS_TITLE", false));
      view.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          KSSetting.setBoolean(mRootActivity, "AUTO_DOWNLOAD_ADDINS_TITLE", isChecked);
        }
      });

      autodownload.addView(view);
    }

    if (configuration.settingsShowAutoDownloadLastIssueSetting() && configuration.settingsShowAutoDownloadLastIssueTitlePicker()) {
      // Only titles with inCatalog set are listed, sorted by name, one switch each. An empty
      // result leaves the heading and an empty container.
      RealmResults<KCTitle> titles = Utils.getRealmInstance()
        .where(KCTitle.class)
        .equalTo("inCatalog", true)
        .findAll()
        .sort("name");

      TextView labelTitle = new TextView(mRootActivity);
      labelTitle.setTextSize(configuration.settingsOptionTitleFontSize());
      labelTitle.setTextColor(configuration.settingsOptionTitleColor());
      labelTitle.setTypeface(configuration.settingsOptionTitleFontFace(mRootActivity));
      labelTitle.setText(configuration.settingsLastIssueTitlePickerLabel(mRootActivity));
      labelTitle.setPadding(padding, padding, 0, 0);
      contentView.addView(labelTitle);

      // The info label is optional; a null return adds no subtitle row.
      if (configuration.settingsLastIssueTitlePickerInfoLabel(mRootActivity) != null) {
        TextView infoLabel = new TextView(mRootActivity);
        infoLabel.setTextSize(configuration.settingsOptionSubTitleFontSize(mRootActivity));
        infoLabel.setTextColor(configuration.settingsOptionSubTitleColor());
        infoLabel.setTypeface(configuration.settingsOptionSubTitleFontFace(mRootActivity));
        infoLabel.setText(configuration.settingsLastIssueTitlePickerInfoLabel(mRootActivity));
        infoLabel.setPadding(padding, padding, 0, 0);
        contentView.addView(infoLabel);
      }

      LinearLayout titlesContainer = new LinearLayout(mRootActivity);
      titlesContainer.setOrientation(LinearLayout.VERTICAL);
      // SHOW_DIVIDER_MIDDLE draws lines only between rows, so a single title gets no divider.
      titlesContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
      titlesContainer.setDividerDrawable(new ColorDrawable(Color.LTGRAY) {
        @Override
        public int getIntrinsicWidth() {
          return titlesContainer.getMeasuredWidth();
        }

        @Override
        public int getIntrinsicHeight() {
          return Math.round(density);
        }
      });

      for (final KCTitle title : titles) {
        KSSettingsOptionView view = new KSSettingsOptionView(mRootActivity);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setName(title.getName());
        // Set before the listener, so restoring the stored state emits no event.
        view.setSwitchChecked(KSSetting.getBoolean(kcContext, String.format((Locale) null, "%s%s", "auto_download_title_", title.getMid()), false));
        view.setOnSwitchCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (mRootActivity != null) {
              // Emits SETTINGS_ADD_AUTODOWNLOAD_TITLE or SETTINGS_REMOVE_AUTODOWNLOAD_TITLE with
              // the title under the key "title", then stores the flag.
              mRootActivity.getKSEvents().onNext(new KSEvent(isChecked ? KSEvent.Event.SETTINGS_ADD_AUTODOWNLOAD_TITLE : KSEvent.Event.SETTINGS_REMOVE_AUTODOWNLOAD_TITLE, new HashMap<String, Object>(1) {{
                put("title", title);
              }}));
            }

            // The key is the prefix followed directly by the title's mid, e.g. mid 42 gives
            // auto_download_title_42. It must match the key used when the switch is built. A null
            // Locale means no localized formatting is applied.
            KSSetting.setBoolean(mRootActivity, String.format((Locale) null, "%s%s", "auto_download_title_", title.getMid()), isChecked);
          }
        });

        titlesContainer.addView(view);
      }
      // Added after the loop, so the filled list appears below the picker labels.
      contentView.addView(titlesContainer);
    }

    return scrollView;
  }

  @Override
  public void onStart() {
    super.onStart();

    if (mRootActivity != null) {
      // Syncing on every start picks up any change the user made on the system notification screen
      // opened from this fragment.
      mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.CORE_PRESENT_SETTINGS, null));
      syncNotificationSwitch();
    }
  }
}
