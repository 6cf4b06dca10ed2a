/*
 * Builds the tutorial's closing page as a centred column: a title, a subtitle, then two full-width
 * buttons. Login hides the tutorial and then calls goToLogin on the activity. Later only hides the
 * tutorial. Both handlers act through the KSRootActivity passed in, so the page does nothing by
 * itself beyond showing its views. The buttons are public fields, so other code can reach them
 * once the view is built.
 */
package com.evdarix.mlks.module.tutorial.pages;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evdarix.mlks.Constants;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;

/**
 * Last tutorial page when members can log in: closes the tutorial, either onto the login screen
 * or onto the app.
 */
@SuppressLint("ViewConstructor")
public class KSTutorialActionView extends LinearLayout {

    @NonNull
    public final TextView loginButton;
    @NonNull
    public final TextView laterButton;

    public KSTutorialActionView(@NonNull final KSRootActivity activity) {
        super(activity);
        final KSConfiguration configuration = activity.getAppConfiguration();
        // Padding and spacing come from the configuration for this activity, so the page follows
        // the app's theme.
        final int padding = configuration.themeDefaultPadding(activity);
        final int spacing = configuration.themeDefaultSpacing(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(activity.getString(R.string.tutorial_action_title));
        // The title size comes from a shared constant, the same one the welcome page uses, so both
        // pages' titles match.
        titleView.setTextSize(Constants.TUTORIAL_TITLE_FONT_SIZE_SP);
        titleView.setTypeface(configuration.themeH1FontFace(activity), Typeface.BOLD);
        titleView.setTextColor(configuration.tutorialTextColor());
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView subtitleView = new TextView(activity);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setText(activity.getString(R.string.tutorial_action_subtitle));
        subtitleView.setTextSize(configuration.themeH2FontSize());
        subtitleView.setTypeface(configuration.themeH2FontFace(activity));
        subtitleView.setTextColor(configuration.tutorialTextColor());
        LayoutParams subtitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Keeps the subtitle one spacing unit below the title.
        subtitleParams.topMargin = spacing;
        addView(subtitleView, subtitleParams);

        // The main action gets the primary button background with white text, and the other button
        // gets the plain background with the tutorial text colour.
        loginButton = createButton(activity, R.string.tutorial_action_login, R.drawable.button_background_primary, Color.WHITE);
        LayoutParams loginParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Twice the spacing sets the buttons apart from the text above them.
        loginParams.topMargin = spacing * 2;
        addView(loginButton, loginParams);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tutorial is hidden before goToLogin is called.
                activity.hideTutorial();
                activity.goToLogin(false);
            }
        });

        laterButton = createButton(activity, R.string.tutorial_action_later, R.drawable.button_background, configuration.tutorialTextColor());
        LayoutParams laterParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        laterParams.topMargin = spacing;
        addView(laterButton, laterParams);
        laterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the tutorial, which leaves the user on the app behind it.
                activity.hideTutorial();
            }
        });
    }

    @NonNull
    private static TextView createButton(@NonNull KSRootActivity activity, int textId, int backgroundId, int textColor) {
        TextView button = new TextView(activity);
        int padding = activity.getAppConfiguration().themeDefaultPadding(activity);
        button.setGravity(Gravity.CENTER);
        // Vertical padding is half the horizontal padding. With a padding of 16 this gives 16, 8,
        // 16, 8.
        button.setPadding(padding, padding / 2, padding, padding / 2);
        button.setText(activity.getString(textId));
        button.setTextColor(textColor);
        button.setBackgroundResource(backgroundId);
        // Makes the view clickable before any listener is set, so it reacts to touch and shows its
        // background's pressed state.
        button.setClickable(true);
        return button;
    }
}
