/*
 * Lays out one settings row in code: a name that takes the free width and a switch at its natural
 * size on the right, with the theme's default padding around both.
 */
package com.evdarix.mlks.module.settings;

import android.content.Context;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.evdarix.mlks.R;

/**
 * One settings row: the option's name and the switch that turns it on or off.
 */
public final class KSSettingsOptionView extends LinearLayout {

  @NonNull public final TextView nameView;
  @NonNull public final SwitchCompat switchView;

  public KSSettingsOptionView(@NonNull Context context) {
    super(context);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    int padding = getResources().getDimensionPixelSize(R.dimen.theme_default_padding);
    setPadding(padding, padding, padding, padding);

    nameView = new TextView(context);
    nameView.setTextColor(ContextCompat.getColor(context, R.color.black));
    // Zero width with weight 1 lets the name fill whatever width the switch leaves.
    addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

    switchView = new SwitchCompat(context);
    addView(switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  public void setName(@Nullable String name) {
    // A null name shows empty text.
    nameView.setText(name);
  }

  public void setSwitchChecked(boolean checked) {
    // A change listener that is already set fires here when the state changes, so set the value
    // before the listener to avoid reacting to the initial value.
    switchView.setChecked(checked);
  }

  public void setOnSwitchCheckedChangeListener(@Nullable CompoundButton.OnCheckedChangeListener listener) {
    switchView.setOnCheckedChangeListener(listener);
  }
}
