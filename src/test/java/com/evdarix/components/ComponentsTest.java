package com.evdarix.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.evdarix.components.utils.TextViewExtensionsKt;
import com.evdarix.mlks.R;
import com.evdarix.mlks.databinding.LoginSsoActivityBinding;
import com.evdarix.mlks.module.settings.KSSettingsOptionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;

/**
 * The shared widgets, driven as the screens drive them (the screens wait on the app shell).
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    public static class ThemedActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    private final ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();

    @Test
    public void htmlTextShowsStyledTextWithoutTags() {
        // As GDPRSettingFragment fills its header: app name in the tint colour.
        TextView view = new TextView(activity);
        TextViewExtensionsKt.setHTMLText(view, activity.getString(R.string.gdpr_header, "#1565C0", "Kiosk", "#1565C0", "Kiosk"));

        String shown = view.getText().toString();
        assertTrue(shown, shown.startsWith("Your privacy matters to Kiosk."));
        assertFalse(shown.contains("<font"));
        ForegroundColorSpan[] spans = ((Spanned) view.getText()).getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(Color.parseColor("#1565C0"), spans[0].getForegroundColor());
    }

    @Test
    public void fallbackViewShowsLoadingThenMessageAndCancelCallsBack() {
        LoginSsoActivityBinding binding = LoginSsoActivityBinding.inflate(LayoutInflater.from(activity));
        activity.setContentView(binding.getRoot());
        com.evdarix.components.view.FallbackView fallback = binding.ssoLoginFallbackView;
        assertEquals(View.VISIBLE, fallback.getProgressBar().getVisibility());
        assertEquals(View.GONE, fallback.getMessageContainer().getVisibility());

        fallback.showMessage(R.drawable.wow_smiley_svg, R.string.login_sso_error_title, R.string.login_sso_error_message);
        assertEquals(View.GONE, fallback.getProgressBar().getVisibility());
        assertEquals(activity.getString(R.string.login_sso_error_title), fallback.getTitleView().getText().toString());
        assertEquals(activity.getString(R.string.login_sso_error_message), fallback.getMessageView().getText().toString());
        assertEquals(View.GONE, fallback.getCancelButton().getVisibility());

        boolean[] cancelled = {false};
        fallback.showCancelButton(() -> {
            cancelled[0] = true;
            return Unit.INSTANCE;
        });
        assertTrue(fallback.getCancelButton().performClick());
        assertTrue(cancelled[0]);

        fallback.showLoading();
        assertEquals(View.GONE, fallback.getMessageContainer().getVisibility());
    }

    @Test
    public void settingsOptionSwitchStoresTheSetting() {
        // As KSSettingsFragment's options: the stored value is shown, a tap stores the new one.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        KSSettingsOptionView option = new KSSettingsOptionView(activity);
        option.setName(activity.getString(R.string.settings_cell_download_wifionly_title));
        option.setSwitchChecked(sp.getBoolean("WIFI_ONLY", false));
        option.setOnSwitchCheckedChangeListener((button, isChecked) -> sp.edit().putBoolean("WIFI_ONLY", isChecked).apply());
        activity.setContentView(option);

        assertEquals(activity.getString(R.string.settings_cell_download_wifionly_title), option.nameView.getText().toString());
        option.switchView.performClick();
        assertTrue(sp.getBoolean("WIFI_ONLY", false));
        option.switchView.performClick();
        assertFalse(sp.getBoolean("WIFI_ONLY", true));
    }
}
