/*
 * Builds one tutorial page in code, from top to bottom: an illustration, a bold title and a
 * subtitle, all centred. Fonts, colours, padding and spacing come from the activity's
 * KSConfiguration.
 */
package com.evdarix.mlks.module.kiosk.title.views;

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

/**
 * Tutorial page telling that an issue can also be read article by article.
 */
@SuppressLint("ViewConstructor")
public class TutorialModeArticleView extends LinearLayout {

    /**
     * The only constructor takes a KSRootActivity so it can reach the configuration, so this view
     * cannot be inflated from XML and is created in code only, hence the ViewConstructor
     * suppression.
     */
    public TutorialModeArticleView(@NonNull KSRootActivity activity) {
        super(activity);
        final KSConfiguration configuration = activity.getAppConfiguration();
        final int padding = configuration.themeDefaultPadding(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The same configured padding is applied on all four sides.
        setPadding(padding, padding, padding, padding);

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.tutorial_reader_article);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Fixed height of 250 dp converted to pixels, so at density 2.0 it is 500 px; FIT_CENTER
        // shrinks the picture into that box without cropping it.
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(250 * getResources().getDisplayMetrics().density)));

        TextView titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(activity.getString(R.string.tutorial_modeArticle_title));
        // setTextSize with a single argument reads the value in sp, so the title scales with the
        // user's font setting; the subtitle below does the same with the configured size.
        titleView.setTextSize(Constants.TUTORIAL_TITLE_FONT_SIZE_SP);
        titleView.setTypeface(configuration.themeH1FontFace(activity), Typeface.BOLD);
        titleView.setTextColor(configuration.tutorialTextColor());
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Spacing sits only above the title; the subtitle follows the title with no margin.
        titleParams.topMargin = configuration.themeDefaultSpacing(activity);
        addView(titleView, titleParams);

        TextView subtitleView = new TextView(activity);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setText(activity.getString(R.string.tutorial_modeArticle_subtitle));
        subtitleView.setTextSize(configuration.themeH2FontSize());
        subtitleView.setTypeface(configuration.themeH2FontFace(activity));
        subtitleView.setTextColor(configuration.tutorialTextColor());
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
