/*
 * Builds the tutorial's opening page as a centred column: the launcher icon, a bold title and a
 * subtitle. The subtitle is formatted with the kiosk title from the configuration. Padding,
 * spacing, fonts and colours all come from the activity's KSConfiguration, so the page follows the
 * theme.
 */
package com.evdarix.mlks.module.tutorial.pages;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evdarix.mlks.Constants;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;

import java.util.Locale;

/**
 * First tutorial page: the app icon and a welcome naming the kiosk.
 */
@SuppressLint("ViewConstructor")
public class KSTutorialWelcomeView extends LinearLayout {

    public KSTutorialWelcomeView(@NonNull KSRootActivity activity) {
        super(activity);
        final KSConfiguration configuration = activity.getAppConfiguration();
        final int padding = configuration.themeDefaultPadding(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(padding, padding, padding, padding);

        ImageView iconView = new ImageView(activity);
        iconView.setImageResource(R.mipmap.ic_launcher);
        // Shows the icon as a 96 dp square. At density 2.0 that is 192 px.
        int iconSize = Math.round(96 * getResources().getDisplayMetrics().density);
        addView(iconView, new LayoutParams(iconSize, iconSize));

        TextView titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(activity.getString(R.string.tutorial_welcome_title));
        titleView.setTextSize(Constants.TUTORIAL_TITLE_FONT_SIZE_SP);
        titleView.setTypeface(configuration.themeH1FontFace(activity), Typeface.BOLD);
        titleView.setTextColor(configuration.tutorialTextColor());
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Only the title gets a top margin, which separates it from the icon. The subtitle sits
        // directly under the title.
        titleParams.topMargin = configuration.themeDefaultSpacing(activity);
        addView(titleView, titleParams);

        TextView subtitleView = new TextView(activity);
        subtitleView.setGravity(Gravity.CENTER);
        // Puts the kiosk title into the format string's placeholder. A null Locale makes
        // String.format apply no locale-specific formatting.
        subtitleView.setText(String.format((Locale) null, activity.getString(R.string.tutorial_welcome_subtitle), configuration.kioskTitle(activity)));
        subtitleView.setTextSize(configuration.themeH2FontSize());
        subtitleView.setTypeface(configuration.themeH2FontFace(activity));
        subtitleView.setTextColor(configuration.tutorialTextColor());
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
