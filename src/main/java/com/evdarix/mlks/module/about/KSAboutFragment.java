/*
 * Builds the about dialog content in code: a padded vertical `LinearLayout` inside a `ScrollView`,
 * filled top to bottom with the version label, an optional contact button, a divider, an optional
 * logo and about text, a second divider, then a clickable brand logo and brand text. All views are
 * created from `mRootActivity`, so no content view is produced without it. The static accessors
 * hand that same activity to the contact and website listeners, including the long-click path
 * through `ContactLongClickListener` and `CollectDataRunnable`. `onStart` reports each
 * presentation of the screen as a `CORE_PRESENT_ABOUT` event.
 */
package com.evdarix.mlks.module.about;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.form.KSButtonPrimary;
import com.evdarix.mlks.core.ui.form.KSLabeledText;
import com.evdarix.mlks.module.base.KSDialogFragment;
import com.evdarix.mlks.utils.KSActionsUtils;

import java.util.Locale;

/**
 * Fragment allowing to present the informations of the application you have in the AppConfiguration.
 */
public final class KSAboutFragment extends KSDialogFragment
{
    // Accessors to the root activity, used by the listeners of this screen
    public static KSRootActivity getRootActivityForEmail(KSAboutFragment fragment)
    {
        // Each of the four accessors returns the same `mRootActivity` field; the names only tell
        // the call sites apart, here the plain contact click.
        return fragment.mRootActivity;
    }

    public static KSRootActivity getRootActivityForContext(KSAboutFragment fragment)
    {
        return fragment.mRootActivity;
    }

    public static KSRootActivity getRootActivityForEmailRetry(KSAboutFragment fragment)
    {
        return fragment.mRootActivity;
    }

    public static KSRootActivity getRootActivityForWebsite(KSAboutFragment fragment)
    {
        return fragment.mRootActivity;
    }

    @NonNull
    @Override
    public String getTitle(@NonNull Context context)
    {
        return context.getString(R.string.ks_about_title);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Without a root activity there is no context to build views from and no configuration to
        // read, so the dialog gets no content.
        if (mRootActivity == null)
        {
            return null;
        }
        Context applicationContext = mRootActivity.getApplicationContext();
        final KSConfiguration appConfiguration = mRootActivity.getAppConfiguration();

        float density = getResources().getDisplayMetrics().density;
        // Base spacing unit of 10dp in pixels; at density 2.0 it is 20px, so the outer padding
        // below is 40px on each side.
        final int smallSpace = Math.round(10 * density);

        ScrollView scrollView = new ScrollView(mRootActivity);
        LinearLayout view = new LinearLayout(mRootActivity);

        view.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(smallSpace * 2, smallSpace * 2, smallSpace * 2, smallSpace * 2);

        // This transparent divider reports `smallSpace` as its height, and `SHOW_DIVIDER_MIDDLE`
        // places one between each pair of adjacent children, giving even gaps with none before the
        // first child or after the last.
        view.setDividerDrawable(new ColorDrawable(Color.TRANSPARENT)
        {

            @Override
            public int getIntrinsicHeight()
            {
                return smallSpace;
            }
        });

        // These wrap-content, horizontally centered params are used only by the version label.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        // Add KSLabeledText
        KSLabeledText labeledText = new KSLabeledText(mRootActivity);
        labeledText.setLabel(R.string.ks_about_contact_version);
        labeledText.setLabelCentered(true); // will center both 'label' & 'text'
        // Formats version and build number as "%s (%d)", for example version 2.3 with build 41
        // gives "2.3 (41)"; a null Locale means no localization is applied to the number.
        labeledText.setText(String.format((Locale) null, "%s (%d)", appConfiguration.appVersion(), appConfiguration.appBuildNumber()));
        labeledText.setLayoutParams(layoutParams);
        view.addView(labeledText);

        // Add Contact us button (if we have a support email address)
        if (appConfiguration.aboutContactSupportReceiver() != null)
        {
            // Fixed 300dp width, which is 600px at density 2.0, centered in the column.
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(Math.round(300 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            KSButtonPrimary contactView = new KSButtonPrimary(mRootActivity);
            contactView.setText(R.string.ks_about_contact_button_text);
            contactView.setLayoutParams(buttonLayoutParams);

            contactView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A short click sends the email with the `false` flag and no callback, while a
                    // long click goes through `ContactLongClickListener`, which relabels the
                    // button first and then sends with `true` and a callback.
                    KSActionsUtils.sendSupportEmail(getRootActivityForEmail(KSAboutFragment.this), false, null);
                }
            });
            // The listener gets the button itself so it can save and replace its label.
            contactView.setOnLongClickListener(new ContactLongClickListener(this, contactView));
            view.addView(contactView);
        }

        // This divider is added even when the contact button is absent, so it then directly
        // follows the version label.
        addDivider(view, density);

        // Add application Logo (if defined)
        if (appConfiguration.appLogoImage(mRootActivity) != null)
        {
            // The full-width `RelativeLayout` lets the fixed 200x80dp image box be centered with
            // `CENTER_HORIZONTAL`.
            RelativeLayout logoLayout = new RelativeLayout(mRootActivity);
            logoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView logoImageView = new ImageView(mRootActivity);

            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(Math.round(200 * density), Math.round(80 * density));

            // Rounded background behind the image, colored from the configuration, with a 3dp
            // corner radius (6px at density 2.0).
            Drawable logoDrawable = new PaintDrawable(appConfiguration.aboutLogoBackgroundColor(applicationContext));
            ((PaintDrawable) logoDrawable).setCornerRadius(3 * density);

            logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            logoImageView.setLayoutParams(logoParams);
            logoImageView.setImageDrawable(appConfiguration.aboutImage(mRootActivity));
            // `CENTER_INSIDE` shrinks a larger image to fit the 200x80dp box and centers a smaller
            // one without enlarging it.
            logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logoImageView.setBackground(logoDrawable);

            logoLayout.addView(logoImageView);

            // ajout
            view.addView(logoLayout);
        }

        // Add our 'about' text if some
        if (appConfiguration.aboutText(mRootActivity) != null)
        {
            // Styled with the theme's H3 color, font and size, like the brand text further down.
            TextView text = new TextView(mRootActivity);
            text.setTextColor(appConfiguration.themeH3Color());
            text.setTypeface(appConfiguration.themeH3FontFace(mRootActivity));
            text.setTextSize(appConfiguration.themeH3FontSize(applicationContext));
            text.setGravity(Gravity.CENTER);
            text.setText(appConfiguration.aboutText(mRootActivity));

            text.setPadding(smallSpace * 2, smallSpace, smallSpace * 2, smallSpace);

            view.addView(text);
        }

        // Second divider, separating the app's own content from the brand block below.
        addDivider(view, density);

        // Add brand logo, opening the website on click
        ImageView brandLogo = new ImageView(mRootActivity);
        // Full width and a fixed 50dp height; the image is scaled inside that area.
        brandLogo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(50 * density)));
        brandLogo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the configured website URL through an `ACTION_VIEW` intent, so the system
                // chooses the app that handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appConfiguration.aboutEvdarixWebsiteURL(getRootActivityForWebsite(KSAboutFragment.this)))));
            }
        });
        brandLogo.setImageResource(R.drawable.logo_evdarix);
        view.addView(brandLogo);

        // Add brand text
        TextView brandText = new TextView(mRootActivity);
        brandText.setTextColor(appConfiguration.themeH3Color());
        brandText.setTypeface(appConfiguration.themeH3FontFace(mRootActivity));
        brandText.setGravity(Gravity.CENTER);
        brandText.setTextSize(appConfiguration.themeH3FontSize(applicationContext));
        brandText.setText(appConfiguration.aboutEvdarixText(mRootActivity));

        // Only horizontal padding, so the brand text sits directly under the brand logo.
        brandText.setPadding(smallSpace * 2, 0, smallSpace * 2, 0);

        view.addView(brandText);

        // The `ScrollView` wraps the single column so long about text can scroll inside the
        // dialog.
        scrollView.addView(view);

        return scrollView;

    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mRootActivity != null)
        {
            // Emitted on every start, including when the dialog comes back to the foreground, and
            // only while a root activity is present.
            mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.CORE_PRESENT_ABOUT, null));
        }
    }

    /**
     * Appends a full-width light gray line that is 1dp high; `Math.round` keeps it at least one
     * pixel, since at density 0.75 it gives 1. The transparent middle dividers put `smallSpace`
     * gaps on both sides of it.
     */
    public final void addDivider(@NonNull LinearLayout view, float density)
    {
        // Add divider
        Context context = getContext();
        // `getContext` is null once the fragment is detached, and then no divider is added.
        if (context == null)
        {
            return;
        }
        View dividerView = new View(context);
        dividerView.setBackgroundColor(Color.LTGRAY);
        dividerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(1 * density)));
        view.addView(dividerView);
    }

}
