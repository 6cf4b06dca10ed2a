/*
 * Runs end-to-end checks with Robolectric. Each test starts AppActivity through AppStart, with
 * BackendRule serving the backend for the whole class. The first test uses the bottom bar, the
 * drawer and the search button, and checks which fragment ends up in the main container and what
 * the toolbar shows. The second test runs the push registration service and waits for its result
 * in the preferences. The third test emits a reader event and counts backend pings. Each test
 * stops and destroys its activity in a finally block, so a failed assertion does not leave the
 * activity running.
 */
package com.evdarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evdarix.app.generated.BaseConfiguration;
import com.evdarix.backend.BackendRule;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCRealm;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.form.KSLabeledText;
import com.evdarix.mlks.core.ui.search.KSSearchFragment;
import com.evdarix.mlks.module.about.KSAboutFragment;
import com.evdarix.mlks.module.account.KSMemberFragment;
import com.evdarix.mlks.module.base.KSWebViewDialogFragment;
import com.evdarix.mlks.module.gdpr.GDPRSettingFragment;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.mlks.module.library.KSLibraryFragment;
import com.evdarix.mlks.module.login.LoginFragment;
import com.evdarix.mlks.module.news.KSNewsFragment;
import com.evdarix.mlks.module.offers.KsOffersFragment;
import com.evdarix.mlks.module.settings.KSSettingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import io.realm.Realm;

import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * What this deployment's settings turn on, reached from the app's start: each menu entry and the
 * toolbar's search button open their screen (the root ones under the logo), push registration gets past FirebaseApp, and the
 * reader's opening is pinged to OJD.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS)
public class AppMenusTest {

    /**
     * A ClassRule, so one backend instance serves all three tests, and its ping counts are kept
     * for the whole class.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @Test
    public void eachMenuEntryAndTheSearchButtonOpenTheirScreen() throws Exception {
        ActivityController<AppActivity> controller = AppStart.launch(15000);
        AppActivity activity = controller.get();
        try {
            Menu bottom = ((BottomNavigationView) activity.findViewById(R.id.home_bottom_navigation_menu)).getMenu();
            Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view_left)).getMenu();

            // Each tap waits for the screen to settle and returns the fragment now in the main
            // container, so the taps run in order like a user moving between screens.
            assertTrue(tap(activity, bottom, "News") instanceof KSNewsFragment);
            // Checks the URL the news web view actually loaded, read through the Robolectric
            // shadow.
            assertEquals(BaseConfiguration.NEWS_URL, shadowOf(((KSNewsFragment) current(activity)).webView).getLastLoadedUrl());
            assertTrue(tap(activity, bottom, "Offers") instanceof KsOffersFragment);
            assertLogoWithoutTitle(activity);
            assertTrue(tap(activity, bottom, "Library") instanceof KSLibraryFragment);
            assertTrue(tap(activity, bottom, "Kiosk") instanceof KSKioskFragment);

            // The search button is not a menu entry, so the test clicks it directly and then waits
            // for the transaction.
            activity.searchButton.performClick();
            AppStart.settle(2000);
            assertTrue(current(activity) instanceof KSSearchFragment);

            // Sign in opens the member screen, which holds the login form as its current child.
            KSMemberFragment member = (KSMemberFragment) tap(activity, drawer, "Sign in");
            assertTrue(member.getCurrentFragment() instanceof LoginFragment);
            assertTrue(tap(activity, drawer, "Settings") instanceof KSSettingsFragment);

            // The first launch's tutorial, closed, opens again from the menu.
            activity.tutorialView.closeButton.performClick();
            // A closed tutorial is detached from the view tree, so a null parent means it is gone.
            assertNull(activity.tutorialView.getParent());
            tap(activity, drawer, "Tutorial");
            assertNotNull(activity.tutorialView.getParent());
            // Hides the tutorial again so it does not cover the screens the next taps open.
            activity.hideTutorial();

            Fragment about = tap(activity, drawer, "About");
            assertTrue(about instanceof KSAboutFragment);
            // The first ImageView found in About's view tree has to show the logo.
            assertTrue(isLogo(activity, find(about.requireView(), ImageView.class).getDrawable()));
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            assertNotNull(info.versionName);
            // The version label reads "name (code)". For example, version name 1.2 with code 34
            // gives "1.2 (34)".
            assertEquals(info.versionName + " (" + info.versionCode + ")",
                    String.valueOf(find(about.requireView(), KSLabeledText.class).getTextView().getText()));

            // Each legal entry opens a web dialog, and the test checks the URL that dialog was
            // given against the build's configured one.
            assertEquals(BaseConfiguration.LEGAL_NOTICE_URL, ((KSWebViewDialogFragment) tap(activity, drawer, "Legal notice")).url);
            assertEquals(BaseConfiguration.TERMS_OF_USE_URL, ((KSWebViewDialogFragment) tap(activity, drawer, "Terms of use")).url);
            assertEquals(BaseConfiguration.TERMS_OF_SALE_URL, ((KSWebViewDialogFragment) tap(activity, drawer, "Terms of sale")).url);
            assertEquals(BaseConfiguration.PRIVACY_POLICY_URL, ((KSWebViewDialogFragment) tap(activity, drawer, "Privacy policy")).url);
            assertTrue(tap(activity, drawer, "Privacy settings") instanceof GDPRSettingFragment);

            // Root screens show the logo, the others their title: Feeds, then Settings and back to the catalog.
            tap(activity, bottom, "Feeds");
            assertLogoWithoutTitle(activity);
            tap(activity, bottom, "Kiosk");
            tap(activity, drawer, "Settings");
            assertEquals("Settings", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
            // Back from Settings has to return to the kiosk screen, with the logo shown again.
            activity.onBackPressed();
            AppStart.settle(2000);
            assertTrue(current(activity) instanceof KSKioskFragment);
            assertLogoWithoutTitle(activity);
        } finally {
            // Moves the activity through pause, stop and destroy, even when an assertion has
            // failed.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pushRegistrationGetsPastFirebaseAppToTheTokenRequest() throws Exception {
        ActivityController<AppActivity> controller = AppStart.launch(15000);
        try {
            // Builds the service through Robolectric and calls onHandleWork directly, so the work
            // starts without the job scheduler.
            AppRegistrationIntentService service = Robolectric.buildService(AppRegistrationIntentService.class).create().get();
            service.onHandleWork(new Intent());
            // Without Google Play services the token request fails, and the service records that
            // no token was sent.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
            // Waits at most 200 rounds of 50 ms each for the service to write its flag.
            for (int i = 0; i < 200 && !preferences.contains(AppRegistrationIntentService.SENT_TOKEN_TO_SERVER); i++) {
                AppStart.settle(50);
            }
            // The default is true, so this passes only if the service wrote false. A missing key
            // fails the test.
            assertFalse(preferences.getBoolean(AppRegistrationIntentService.SENT_TOKEN_TO_SERVER, true));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void readerOpeningPingsOjdWithTheTagAndTheIssueDate() throws Exception {
        ActivityController<AppActivity> controller = AppStart.launch(15000);
        try {
            Realm realm = Utils.getRealmInstance();
            // Creates an issue with a year, month and day, and a release linked to it, in one
            // Realm transaction, so both exist before the event is emitted.
            realm.beginTransaction();
            KCIssue issue = KCRealm.createWithObjectId(realm, KCIssue.class);
            issue.setMid("I-OJD");
            issue.setYear(2024);
            issue.setMonth(3);
            issue.setDay(1);
            KCIssueRelease release = KCRealm.createWithObjectId(realm, KCIssueRelease.class);
            release.setParentIssue(issue);
            realm.commitTransaction();

            // What the root activity emits once it has started the reader on a release.
            controller.get().getKSEvents().onNext(new KSEvent(KSEvent.Event.CORE_PRESENT_READER, Collections.singletonMap("release", release)));
            // Waits at most 100 rounds of 50 ms each. The path ends with a tag segment and then
            // the issue's year, month and day written as yyyymmdd.
            for (int i = 0; i < 100 && BACKEND.state().pingCount("/ojd/KIOSK-APP/20240301") == 0; i++) {
                AppStart.settle(50);
            }
            // Exactly one ping is expected, so a repeated ping for one reader opening would also
            // fail.
            assertEquals(1, BACKEND.state().pingCount("/ojd/KIOSK-APP/20240301"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** Taps the menu entry with this title and returns the screen it leaves in the main container. */
    private static Fragment tap(AppActivity activity, Menu menu, String title) throws InterruptedException {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the text of the CharSequence title, whatever class the title
            // is.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                AppStart.settle(2000);
                return current(activity);
            }
        }
        // Fails clearly when the menu has no entry with this title, instead of returning a stale
        // screen.
        throw new AssertionError("no menu entry " + title);
    }

    private static void assertLogoWithoutTitle(AppActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Uses the actual title as the failure message, so a failure shows what was displayed
        // instead of the logo.
        assertTrue(String.valueOf(toolbar.getTitle()), TextUtils.isEmpty(toolbar.getTitle()));
        assertTrue(isLogo(activity, toolbar.getLogo()));
    }

    /** Whether the drawable shows this deployment's logo: a bitmap of its colour in the middle. */
    private static boolean isLogo(AppActivity activity, Drawable drawable) {
        // Compares only the centre pixel of the displayed drawable with the centre pixel of the
        // configured logo. The logo must be a BitmapDrawable, or this cast throws.
        Bitmap logo = ((BitmapDrawable) activity.getAppConfiguration().appLogoImage(activity)).getBitmap();
        // A null drawable is not an instance of BitmapDrawable, so it counts as no logo.
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2);
    }

    /**
     * Dialogs and screens are both looked up in app_main_container, so callers cast the result to
     * whatever they expect there.
     */
    private static Fragment current(AppActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.app_main_container);
    }

    /**
     * Searches depth-first in child order and returns the first view of the type, the root
     * included, or null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
