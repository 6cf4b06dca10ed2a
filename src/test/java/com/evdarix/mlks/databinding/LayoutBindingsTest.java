/*
 * Inflates the project's generated view bindings inside an activity that carries the app theme,
 * and checks that they hold together. A layout whose views need theme attributes would throw while
 * inflating. The checks cover the kiosk layout used as content with its toolbar as the action bar,
 * the wiring of the login text field, the starting visibility of some views, and the hiding of a
 * whole GDPR section through a Group. A second test checks the format arguments and the shared
 * placeholder of the GDPR and cookie description strings, and the length of the tint colour
 * string.
 */
package com.evdarix.mlks.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evdarix.mlks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The layouts in src/main/res, inflated through the project's binding classes under the app theme.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutBindingsTest {

    /**
     * The activity the bindings are inflated in, so the inflater resolves attributes against the
     * app theme rather than a default one.
     */
    public static class ThemedActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme has to be set before super.onCreate, because AppCompat reads the theme
            // while the activity is being created.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void bindingsInflateTheirLayoutsUnderTheAppTheme() {
        // setup() takes the activity through create, start and resume, so it is fully built before
        // anything is inflated.
        ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);

        // KSRootActivity sets the layout's toolbar as action bar: the theme must not bring its own.
        ActivityKioskBinding kiosk = ActivityKioskBinding.inflate(inflater);
        activity.setContentView(kiosk.getRoot());
        // setSupportActionBar throws if the theme already provides a window action bar, which
        // makes this line the actual check.
        activity.setSupportActionBar(kiosk.toolbar);
        // Once the binding's root is the content view, the activity's own findViewById must return
        // the same drawer instance.
        assertSame(kiosk.drawerLayout, activity.findViewById(R.id.drawer_layout));

        // Material text fields and buttons inflate only under a MaterialComponents theme.
        LoginMailViewBinding login = LoginMailViewBinding.inflate(inflater);
        // The binding's edit text field is the same view that the TextInputLayout wraps.
        assertSame(login.loginMailEmailEditText, login.accountLoginIdInputLayout.getEditText());

        // These bindings are only inflated; the test fails here only if inflation throws.
        ArticleLoaderFragmentBinding.inflate(inflater);
        FragmentBaseWebViewBinding web = FragmentBaseWebViewBinding.inflate(inflater);
        // The web view's error layout starts hidden.
        assertEquals(View.GONE, web.errorLayout.getVisibility());
        ItemOfferSubsriptionBinding.inflate(inflater);
        FragmentSettingCookiesExemptBinding.inflate(inflater);

        // GDPRSettingFragment hides a whole section through its Group, and relies on the switch's
        // layout text when a stored "false" fires no change.
        FragmentSettingGdprBinding gdpr = FragmentSettingGdprBinding.inflate(inflater);
        // The switch's text as set in the layout is the "rejected" text, before any code has
        // touched it.
        assertEquals(activity.getString(R.string.gdpr_rejected_text), gdpr.gdprAdsSwitch.getText().toString());
        // A Group only pushes its visibility to the views it references when the parent
        // ConstraintLayout lays out, so the root is measured before the views are checked.
        gdpr.gdprAdsGroup.setVisibility(View.GONE);
        gdpr.getRoot().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(View.GONE, gdpr.gdprAdsTitle.getVisibility());
        assertEquals(View.GONE, gdpr.gdprAdsSwitch.getVisibility());
        // A title outside the Group keeps its own visibility.
        assertEquals(View.VISIBLE, gdpr.gdprAnalyticsTitle.getVisibility());
    }

    @Test
    public void gdprTextsTakeTheCallersArgumentsAndHoldTheApiListPlaceholder() {
        ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        // Each description checked below must contain this text.
        String otherApis = activity.getString(R.string.gdpr_other_apis);
        // The fragments read the tint colour as text and cut "#AARRGGBB" down to "#RRGGBB".
        @SuppressWarnings("ResourceType")
        String color = activity.getString(R.color.theme_main_tint_color);
        // 9 characters is the length of "#AARRGGBB"; the cut to "#RRGGBB" depends on it.
        assertEquals(9, color.length());

        // Eight arguments make four pairs of colour and name; the last pair comes out as a colour
        // attribute value closed by "\">" and followed directly by its name.
        String ads = activity.getString(R.string.gdpr_ads_description, "#1", "A", "#2", "B", "#3", "C", "#4", "D");
        assertTrue(ads.contains(otherApis) && ads.contains("#4\">D"));
        // The analytics text takes three colour and name pairs, so the third pair is the last one
        // filled in.
        String analytics = activity.getString(R.string.gdpr_analytics_description, "#1", "A", "#2", "B", "#3", "C");
        assertTrue(analytics.contains(otherApis) && analytics.contains("#3\">C"));
        // The crash and functioning texts take one pair each and the cookie exemption text takes
        // two; all of them must still contain the API list text.
        assertTrue(activity.getString(R.string.gdpr_crash_description, "#1", "A").contains(otherApis));
        assertTrue(activity.getString(R.string.gdpr_functioning_description, "#1", "A").contains(otherApis));
        assertTrue(activity.getString(R.string.exempt_cookie_description, "#1", "A", "#2", "B").contains(otherApis));
    }
}
