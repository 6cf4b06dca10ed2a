/*
 * Builds the reader's top bar from the reader's configuration and material: a title, a subtitle
 * with the material's formatted date, a back button that closes the reader, and optional articles
 * and share buttons. All children are created once in the constructor. Their sizes and positions
 * are set by hand in updateLayout, which onMeasure runs whenever the measured width changes, using
 * a height chosen by screen orientation. onMeasure and updateLayout both skip their layout work
 * once the reader is closed.
 */
package com.evdarix.lib.pdfreader.ui.toolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.R;
import com.evdarix.lib.pdfreader.articles.Article;
import com.evdarix.lib.pdfreader.pages.PdfMaterial;
import com.evdarix.lib.pdfreader.threading.DisplayMetricsHolder;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Top navigation bar: a back button on the left, an optional articles button on the right (in
 * article mode with sharing on, a share button left of it), a centered title over a subtitle, and
 * a one-pixel divider along the bottom.
 */
public final class ToolbarView extends FrameLayout {

    public static final @NonNull String TAG = ToolbarView.class.getSimpleName();

    public final @NonNull ImageView backButton;
    public final @Nullable ImageView articlesButton;
    public final @Nullable ImageView shareButton;
    public final @NonNull TextView title;
    public final @NonNull TextView subtitle;
    public final @NonNull View divider;
    /**
     * Source of the configuration, material, summary and activity; its close method is what the
     * back button calls.
     */
    public final @NonNull PdfReader reader;

    /**
     * Previous width.
     */
    public int lastWidth = -1;

    /**
     * Current toolbarHeight.
     */
    public int toolbarHeight = -1;

    /**
     * @param articleMode The toolbar of article mode, whose share button shares the article shown.
     */
    public ToolbarView(final @NonNull Context ctx, final @NonNull PdfReader r, boolean articleMode) {
        super(ctx);

        reader = r;

        final PdfMaterial material = r.getMaterial();
        // The background color is the configuration's navigation tint for this context.
        setBackgroundColor(r.getConfiguration().getNavigationTintColor(ctx));

        title = new TextView(getContext());
        if (material != null) {
            // A configured navigation title takes precedence, and the material's own title is used
            // only when it is null; with no material the title stays empty.
            String t = r.getConfiguration().getNavigationTitleForDocument();
            if (t == null) {
                t = material.getTitle();
            }
            title.setText(t);
        }
        title.setTextColor(r.getConfiguration().getNavigationTextColor());
        title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        title.setTextSize(18f);
        title.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(title);

        subtitle = new TextView(getContext());
        // With no material, or a material whose date text is null, the subtitle stays empty; the
        // fallback below runs only when parsing or formatting throws.
        if (material != null) {
            try {
                if (material.getDate() != null) {

                    // Only the first 10 characters (yyyy-MM-dd) are parsed; a date string shorter
                    // than that throws and falls back to the separate date fields below.
                    String substring = material.getDate().substring(0, 10);
                    // Locale.US keeps the digit parsing independent of the device locale.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date string = formatter.parse(substring);

                    // The output format comes from the configuration, not from the device locale.
                    substring = r.getConfiguration().getNavigationSubTitleDateFormatter().format(string);
                    // Uppercases the first letter of the formatted date, e.g. "lundi 3 mars"
                    // becomes "Lundi 3 mars"; an empty formatted string throws and falls back too.
                    substring = substring.substring(0, 1).toUpperCase().concat(substring.substring(1));
                    subtitle.setText(substring);
                }
            } catch (ParseException | IndexOutOfBoundsException e) {
                // If the date text is too short or will not parse, or the formatted date is empty,
                // the separate year, month and day fields are used instead, formatted in the
                // device's full date style.
                Calendar cal = Calendar.getInstance();
                // Calendar reads its month argument as zero-based, 0 being January; the time of
                // day stays at the current time, which the date-only format does not show.
                cal.set(material.getYear(), material.getMonth(), material.getDay());
                subtitle.setText(DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(cal.getTime()));
            }
        }
        subtitle.setTextColor(reader.getConfiguration().getNavigationTextColor());
        subtitle.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitle.setTextSize(14f);
        subtitle.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(subtitle);

        backButton = new ImageView(getContext());
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), reader.getConfiguration().getBackIcon(), null));
        // A press tints the button with a faint translucent black, which is cleared on release or
        // cancel.
        backButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, @NonNull final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    backButton.setBackgroundColor(0x19000000);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    backButton.setBackgroundColor(0x00000000);
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                reader.close();
            }
        });

        // Do not tint button if default (= black)
        if (reader.getConfiguration().getNavigationTextColor() != Color.BLACK)
            backButton.setColorFilter(reader.getConfiguration().getNavigationTextColor());

        addView(backButton);

        // The articles button exists only when articles mode is on and the reader has a summary
        // that reports articles; otherwise the field is null and updateLayout skips it.
        if (reader.getConfiguration().isArticlesModeEnabled() && reader.getSummary() != null && reader.getSummary().hasArticles()) {
            articlesButton = new ImageView(getContext());
            articlesButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            articlesButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), reader.getConfiguration().getArticlesIcon(), null));

            articlesButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View v, @NonNull final MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        articlesButton.setBackgroundColor(0x19000000);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        articlesButton.setBackgroundColor(0x00000000);
                    }
                    return false;
                }
            });
            articlesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PdfReaderActivity activity = reader.getActivity();
                    if (activity != null) {
                        // When DisplayMetricsHolder does not report a phone, the current article
                        // is cleared; on a phone the article list is shown. Nothing happens when
                        // the reader has no activity.
                        if (!DisplayMetricsHolder.isPhone(activity)) {
                            activity.clearArticle();
                        } else {
                            activity.showArticles();
                        }
                    }
                }
            });

            // Do not tint button if default (= black)
            if (reader.getConfiguration().getNavigationTextColor() != Color.BLACK)
                articlesButton.setColorFilter(reader.getConfiguration().getNavigationTextColor());

            addView(articlesButton);
        } else {
            articlesButton = null;
        }

        // The share button is built only for the article-mode toolbar, and only with sharing
        // enabled in the configuration.
        if (articleMode && reader.getConfiguration().isArticlesSharingEnabled()) {
            shareButton = new ImageView(getContext());
            shareButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            shareButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pdf_reader_share, null));
            shareButton.setContentDescription(getResources().getString(R.string.reader_share_article));
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PdfReaderActivity activity = reader.getActivity();
                    Article article = activity != null ? activity.getCurrentArticle() : null;
                    // Sharing needs both an activity and a current article; if either is missing,
                    // the tap does nothing.
                    if (article != null) {
                        reader.getConfiguration().shareArticleContent(article, activity);
                    }
                }
            });
            // The same rule as the other buttons: the icon keeps its own colors when the text
            // color is black.
            if (reader.getConfiguration().getNavigationTextColor() != Color.BLACK)
                shareButton.setColorFilter(reader.getConfiguration().getNavigationTextColor());
            addView(shareButton);
        } else {
            shareButton = null;
        }

        divider = new View(getContext());
        divider.setBackgroundColor(0xFFCFCFCF);
        // One pixel tall across the full width; updateLayout moves it to the bar's last pixel row.
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(divider);
    }

    /**
     * Converts the orientation's height from dp to pixels with the shared display density, e.g.
     * portrait at density 3.0 gives 64 × 3 = 192 px, and landscape gives 168 px.
     */
    public int getToolbarHeight() {
        int h;
        final Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            h = 64; // portrait 64dp
        } else {
            h = 56; // landscape 56dp
        }
        return Math.round(h * DisplayMetricsHolder.getMetrics().density);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // After the reader closes, the toolbar measures like a plain FrameLayout and no layout is
        // recomputed.
        if (reader.isClosed()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height and child layout are recomputed only when the width differs from the last one;
        // the initial -1 makes the first measure always do it.
        if (lastWidth != availableWidth) {
            lastWidth = availableWidth;
            toolbarHeight = getToolbarHeight();
            updateLayout();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever size the children asked for, so the bar is exactly the available width
        // and the orientation's height.
        setMeasuredDimension(lastWidth, toolbarHeight);
    }

    public void updateLayout() {
        if (reader.isClosed()) {
            return;
        }

        // Title and subtitle are each half the bar tall and overlap a little: with toolbarHeight
        // 192 the title starts at y 9 (192 / 20 in integer math) and the subtitle at 96 - 9 = 87,
        // both 96 tall and spanning the full width.
        this.title.setY(toolbarHeight / 20);
        this.title.getLayoutParams().width = lastWidth;
        this.title.getLayoutParams().height = toolbarHeight / 2;

        this.subtitle.setY((toolbarHeight / 2) - (toolbarHeight / 20));
        this.subtitle.getLayoutParams().width = lastWidth;
        this.subtitle.getLayoutParams().height = toolbarHeight / 2;

        // Buttons are square, as tall as the bar, with a fifth of that as padding, e.g. 38 px
        // inside a 192 px button; the back button keeps x 0, the left edge.
        this.backButton.setPadding(toolbarHeight / 5, toolbarHeight / 5, toolbarHeight / 5, toolbarHeight / 5);
        this.backButton.getLayoutParams().height = toolbarHeight;
        this.backButton.getLayoutParams().width = toolbarHeight;

        if (this.articlesButton != null) {
            // The padding is read from the back button's width, which the lines just above set to
            // toolbarHeight, so this step must stay after them.
            this.articlesButton.setPadding(this.backButton.getLayoutParams().width / 5, this.backButton.getLayoutParams().width / 5, this.backButton.getLayoutParams().width / 5, this.backButton.getLayoutParams().width / 5);
            this.articlesButton.getLayoutParams().height = toolbarHeight;
            this.articlesButton.getLayoutParams().width = toolbarHeight;
            // Right-aligned: at width 1080 and height 192 the button starts at x 888.
            this.articlesButton.setX(lastWidth - this.articlesButton.getLayoutParams().width);
        }

        if (this.shareButton != null) {
            // Same square size and padding as the other buttons; at width 1080 and height 192 the
            // share button lands at x 696 next to the articles button, or at 888 alone.
            this.shareButton.setPadding(toolbarHeight / 5, toolbarHeight / 5, toolbarHeight / 5, toolbarHeight / 5);
            this.shareButton.getLayoutParams().height = toolbarHeight;
            this.shareButton.getLayoutParams().width = toolbarHeight;
            // Left of the articles button, or right-aligned without it.
            this.shareButton.setX(lastWidth - (this.articlesButton != null ? 2 : 1) * toolbarHeight);
        }

        // The divider sits on the bar's last row, e.g. y 191 for a 192 px bar.
        this.divider.setY(toolbarHeight - 1);
    }
}
