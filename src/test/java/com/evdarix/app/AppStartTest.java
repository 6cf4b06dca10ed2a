/*
 * Checks the state left by AppStart.launch with the default application. The KSApplication's
 * subscriptions, notification channel and dynamic shortcut are checked, then the kiosk fragment
 * chosen as root and its inner catalog, the tutorial overlay, and the ordered titles of both
 * menus. titles turns menu items into plain strings, so each whole list is compared at once. The
 * shared QUALIFIERS make the English strings the ones compared.
 */
package com.evdarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.evdarix.backend.BackendRule;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCatalogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app started as AppStart starts it: the Application's start-up has run to its end and
 * AppActivity shows the kiosk with the menus this app's configuration gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.QUALIFIERS)
public class AppStartTest {

    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @Test
    public void startShowsKioskWithConfiguredMenus() throws Exception {
        AppActivity activity = AppStart.launch(15000).get();

        // The Application's start-up ran to its end: channel (push is on), shortcut, then the
        // auto-logout subscription and, consents being on, one per consent category.
        KSApplication application = (KSApplication) activity.getApplication();
        // The expected 4 depends on the configuration: another consent category or one more
        // subscription changes it.
        assertEquals(4, application.mDisposables.size());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));
        // get(0) throws IndexOutOfBoundsException, instead of failing the assertion, when no
        // dynamic shortcut exists.
        assertEquals("MY_EDITIONS_SHORTCUT", activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());

        // The root is looked up by its tag. A renamed tag gives null, which the message then
        // prints.
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("ROOT_FRAGMENT_TAG");
        assertTrue(String.valueOf(root), root instanceof KSKioskFragment);
        // Display mode 2 (AUTO) with the data's several categories: the catalog of categories.
        Fragment kiosk = ((KSKioskFragment) root).getCurrentFragment();
        assertTrue(String.valueOf(kiosk), kiosk instanceof KSKioskCatalogFragment);

        // The first launch shows the tutorial over it.
        assertNotNull(activity.tutorialView.getParent());

        BottomNavigationView bottom = activity.findViewById(R.id.home_bottom_navigation_menu);
        // Compared item by item, so the menu order is part of what is checked.
        assertEquals(Arrays.asList("Kiosk", "Library", "News", "Feeds", "Offers"), titles(bottom.getMenu()));
        NavigationView drawer = activity.findViewById(R.id.nav_view_left);
        assertEquals(Arrays.asList("Sign in", "Settings", "Tutorial", "About", "Legal notice", "Terms of use",
                "Terms of sale", "Privacy policy", "Privacy settings"), titles(drawer.getMenu()));
        assertNotNull(activity.searchButton);
    }

    /**
     * Collects the item titles in menu order. String.valueOf turns a null title into the text null
     * instead of throwing.
     */
    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }
}
