/*
 * Inflates the SSO login layout in a themed activity and checks its FallbackView: it starts in the
 * loading state, switches to a message with a title and text, runs the cancel callback once a
 * cancel button is shown, and hides the message again when loading resumes.
 */
package com.evdarix.components.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evdarix.mlks.R;
import com.evdarix.mlks.databinding.LoginSsoActivityBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;

/**
 * The SSO screens' fallback view, through their layout binding, driven as SsoLoginActivity drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class FallbackViewTest {

    /**
     * The theme is set before super.onCreate so that AppCompat, which needs an AppCompat theme,
     * resolves attributes while inflating.
     */
    public static class ThemedActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh activity.
     */
    private final ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();

    @Test
    public void fallbackViewShowsLoadingThenMessageAndCancelCallsBack() {
        LoginSsoActivityBinding binding = LoginSsoActivityBinding.inflate(LayoutInflater.from(activity));
        activity.setContentView(binding.getRoot());
        FallbackView fallback = binding.ssoLoginFallbackView;
        assertEquals(View.VISIBLE, fallback.getProgressBar().getVisibility());
        assertEquals(View.GONE, fallback.getMessageContainer().getVisibility());

        fallback.showMessage(R.drawable.wow_smiley_svg, R.string.login_sso_error_title, R.string.login_sso_error_message);
        assertEquals(View.GONE, fallback.getProgressBar().getVisibility());
        assertEquals(activity.getString(R.string.login_sso_error_title), fallback.getTitleView().getText().toString());
        assertEquals(activity.getString(R.string.login_sso_error_message), fallback.getMessageView().getText().toString());
        // The cancel button stays hidden until showCancelButton is called.
        assertEquals(View.GONE, fallback.getCancelButton().getVisibility());

        // A one-element array lets the lambda set the flag.
        boolean[] cancelled = {false};
        fallback.showCancelButton(() -> {
            cancelled[0] = true;
            // The callback is a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        // performClick returns true only when a click listener is attached, which shows that
        // showCancelButton installed one.
        assertTrue(fallback.getCancelButton().performClick());
        assertTrue(cancelled[0]);

        fallback.showLoading();
        assertEquals(View.GONE, fallback.getMessageContainer().getVisibility());
    }
}
