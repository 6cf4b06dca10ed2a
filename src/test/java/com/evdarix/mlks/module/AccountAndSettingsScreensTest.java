/*
 * Robolectric tests that start a test activity and a test application, both configured by
 * configuration(), push one screen onto the activity's back stack and check what it shows, which
 * intent it starts or what it stores. start() chains started() and show(), so the activity is set
 * up and given time to settle before the fragment is pushed and settled again. The login test
 * measures and lays out its list by hand so rows exist to inspect and click. The GDPR and settings
 * tests read stored values back after a click, and the recreation test inspects the fragment
 * manager after recreate(). option() finds a settings row by its label.
 */
package com.evdarix.mlks.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.app.AppConfiguration;
import com.evdarix.app.AppStart;
import com.evdarix.app.generated.BaseActivity;
import com.evdarix.app.generated.BaseApplication;
import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration;
import com.evdarix.lib.mlkc.model.authentication.MLAuthConfiguration;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.module.gdpr.ExemptedCookiesFragment;
import com.evdarix.mlks.module.gdpr.GDPRSettingFragment;
import com.evdarix.mlks.module.gdpr.GdprSettingPresenter;
import com.evdarix.mlks.core.utilities.model.KSSetting;
import com.evdarix.mlks.module.login.LoginFragment;
import com.evdarix.mlks.module.settings.KSSettingsFragment;
import com.evdarix.mlks.module.settings.KSSettingsOptionView;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The login screen (V4 mail method, reset-password URL and mail support configured) and the GDPR
 * settings screen and the settings screen (Wi-Fi option shown) on the app's root activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS, application = AccountAndSettingsScreensTest.TestApplication.class)
public class AccountAndSettingsScreensTest {

    /**
     * A class rule, so one instance wraps the whole class instead of being applied around each
     * test.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** The app's configuration with a reset-password URL and mail support; the login screen reads the Application's. */
    static KSConfiguration configuration() {
        // Each call builds a new anonymous configuration. The application and the activity both
        // call it, so they get the same overrides without sharing one object.
        return new AppConfiguration() {
            @Override public IAuthConfiguration initAuthConfiguration() {
                // Only the forgot-password URL is overridden. The login test expects the
                // reset-password button to be visible with it set.
                return new MLAuthConfiguration() {
                    @Override public String getForgotPasswordUrl() { return "https://account.publisher.example/reset"; }
                };
            }
            @Override public boolean memberLoginContactButton() { return true; }
            // The mail intent in the login test must carry exactly this address as its only
            // EXTRA_EMAIL recipient.
            @Override public String aboutContactSupportReceiver() { return "support@publisher.example"; }
            // The settings test finds the Wi-Fi-only row by its label, and the title-picker row
            // below by a title's name, so both rows have to be shown.
            @Override public boolean settingsShowWifiDownloadOnlySetting() { return true; }
            @Override public boolean settingsShowAutoDownloadLastIssueTitlePicker() { return true; }
        };
    }

    public static class TestApplication extends BaseApplication {
        @Override
        public KSConfiguration createAppConfiguration() {
            return configuration();
        }
    }

    /**
     * Built by started(). Overriding createAppConfiguration gives the activity the same overrides
     * as the application.
     */
    public static class TestActivity extends BaseActivity {
        @Override
        public KSConfiguration createAppConfiguration() {
            return configuration();
        }
    }

    /**
     * Returns the activity rather than its controller, for tests that never recreate it.
     */
    private static TestActivity start(Fragment screen) throws InterruptedException {
        return show(started(), screen).get();
    }

    private static ActivityController<TestActivity> started() throws InterruptedException {
        // setup() drives the activity through create, start, resume and visible before startup is
        // settled with a 15000 budget, three times the 5000 used after a push.
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        AppStart.settle(15000);
        return controller;
    }

    private static ActivityController<TestActivity> show(ActivityController<TestActivity> controller, Fragment screen) throws InterruptedException {
        // The screen goes on the back stack, which is what the recreation test later finds
        // emptied.
        controller.get().pushFragmentToBackStack(screen);
        AppStart.settle(5000);
        return controller;
    }

    @Test
    public void loginListsMailFieldsResetLinkAndSupportWhoseMailButtonOpensAMailIntent() throws Exception {
        LoginFragment login = LoginFragment.Companion.newInstance();
        TestActivity activity = start(login);
        RecyclerView list = login.requireView().findViewById(R.id.account_fragment_recycler_view);
        // A RecyclerView only creates child views once it is measured and laid out. An exact 480
        // by 4000 area is tall enough for all nine rows, so getChildAt(6) and getChildAt(8) reach
        // the support rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        // Login first, then the external account, the account selection/restore section (on by
        // default), the coupon, and support (FAQ, mail) last.
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // The view types come from the adapter, so the order check covers every item even if it is
        // not laid out. Each type here is the row's layout resource id.
        int[] types = new int[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) types[i] = adapter.getItemViewType(i);
        // Sections sit at indexes 1, 3 and 6. Index 6 is the support header, and index 8, the
        // second link after it, is the mail button.
        assertArrayEquals(new int[]{R.layout.login_mail_view, R.layout.login_section_view, R.layout.login_link_view,
            R.layout.login_section_view, R.layout.login_link_view, R.layout.login_link_view,
            R.layout.login_section_view, R.layout.login_link_view, R.layout.login_link_view}, types);

        View mail = list.getChildAt(0);
        assertEquals(View.VISIBLE, mail.findViewById(R.id.account_login_id_input_layout).getVisibility());
        assertEquals(View.VISIBLE, mail.findViewById(R.id.account_login_password_input_layout).getVisibility());
        assertEquals(View.VISIBLE, mail.findViewById(R.id.login_mail_reset_password_button).getVisibility());
        assertEquals(activity.getString(R.string.ks_login_support_section),
            ((TextView) list.getChildAt(6).findViewById(R.id.login_section_title)).getText().toString());

        Button mailButton = list.getChildAt(8).findViewById(R.id.login_link_button);
        assertEquals(activity.getString(R.string.ks_login_support_mail_button), mailButton.getText().toString());
        // The click runs synchronously. getNextStartedActivity returns the intent passed to
        // startActivity without launching anything.
        mailButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertArrayEquals(new String[]{"support@publisher.example"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void gdprSettingsShowStyledTextsAndStoreTheConsentSwitches() throws Exception {
        GDPRSettingFragment gdpr = new GDPRSettingFragment();
        TestActivity activity = start(gdpr);
        View root = gdpr.requireView();
        // The same preferences store the save button writes to, so the reads after the click see
        // what was saved.
        PreferencesManager preferences = ((KSApplication) activity.getApplication()).getDependencies().getPreferencesManager();
        // The header names the app
        TextView header = root.findViewById(R.id.gdpr_header_description);
        // The header text is passed as the message, so a failure shows what was rendered.
        assertTrue(header.getText().toString(), header.getText().toString().contains(activity.getString(R.string.ks_kiosk_title)));

        // The descriptions are HTML: tags gone, the app name in the tint colour.
        TextView analyticsText = root.findViewById(R.id.gdpr_analytics_description);
        assertFalse(analyticsText.getText().toString().contains("<font"));
        // Rendered HTML becomes spans, so at least one ForegroundColorSpan must cover the text.
        assertTrue(((Spanned) analyticsText.getText()).getSpans(0, analyticsText.length(), ForegroundColorSpan.class).length > 0);
        CompoundButton analytics = root.findViewById(R.id.gdpr_analytics_switch);
        assertFalse(analytics.isChecked());

        // Turning the switch on changes its own label to the authorized text.
        analytics.performClick();
        assertEquals(activity.getString(R.string.gdpr_authorized_text), analytics.getText().toString());
        // Nothing is checked as stored until save. Analytics then reads true against a default of
        // false, and ads reads false against a default of true, which shows that false was
        // actually written for ads. The cookies-policy flag is set as well.
        root.findViewById(R.id.save_button).performClick();

        assertTrue(preferences.getSync(PreferencesManager.KEY.ANALYTICS_ENABLED, false));
        assertFalse(preferences.getSync(PreferencesManager.KEY.ADS_ENABLED, true));
        assertTrue(preferences.getSync(PreferencesManager.KEY.DID_SHOW_COOKIES_POLICY, false));
    }

    @Test
    public void appWithTheExemptedCookiesScreenOpenIsRecreatedAtItsHome() throws Exception {
        // The cookies screen is pushed over the settled home with a fresh presenter.
        ActivityController<TestActivity> controller = show(started(), new ExemptedCookiesFragment(new GdprSettingPresenter()));

        // As after a rotation: the screen is restored, then the app shows its home
        controller.recreate();
        AppStart.settle(5000);
        // The back stack is empty and the fragment tagged ROOT_FRAGMENT_TAG is present, so the app
        // is back at its home.
        assertEquals(0, controller.get().getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT_TAG"));
    }

    @Test
    public void settingsOptionToggledStoresTheSetting() throws Exception {
        // Started without a screen, so a setting can be stored before the settings fragment reads
        // it.
        ActivityController<TestActivity> controller = started();
        TestActivity activity = controller.get();
        // A title picked earlier for automatic downloads
        KCTitle title = Utils.getRealmInstance().where(KCTitle.class).equalTo("inCatalog", true).findAll().sort("name").first();
        // The key is the prefix followed by the title's mid, so a mid "A1" would give
        // "auto_download_title_A1".
        KSSetting.setBoolean(activity, "auto_download_title_" + title.getMid(), true);
        List<KSEvent.Event> events = new ArrayList<>();
        // Subscribed before the fragment is shown, so any event raised while the rows are bound is
        // captured.
        activity.getKSEvents().subscribe(event -> events.add(event.getEvent()));

        KSSettingsFragment settings = new KSSettingsFragment();
        show(controller, settings);
        // Its switch shows the stored choice, which is not announced again
        assertTrue(option(settings.requireView(), title.getName()).switchView.isChecked());
        // The captured events are printed if the assertion fails.
        assertFalse(events.toString(), events.contains(KSEvent.Event.SETTINGS_ADD_AUTODOWNLOAD_TITLE));
        KSSettingsOptionView wifiOnly = option(settings.requireView(), activity.getString(R.string.settings_cell_download_wifionly_title));
        assertNotNull(wifiOnly);
        assertFalse(wifiOnly.switchView.isChecked());

        // One click on the switch must write WIFI_ONLY under the activity's KC context and also be
        // reported by the KC settings.
        wifiOnly.switchView.performClick();
        assertTrue(KSSetting.getBoolean(activity.getKCContext(), "WIFI_ONLY", false));
        assertTrue(activity.getKC().settings().isWifiOnly());
    }

    private static KSSettingsOptionView option(View view, String name) {
        if (view instanceof KSSettingsOptionView && name.equals(((KSSettingsOptionView) view).nameView.getText().toString())) {
            return (KSSettingsOptionView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                KSSettingsOptionView found = option(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
