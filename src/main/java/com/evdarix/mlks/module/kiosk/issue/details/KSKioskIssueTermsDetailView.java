/*
 * Builds a vertical list for the given issue, with all theme values taken from the activity's
 * KSConfiguration. A header goes first, then two views for each term that
 * KSTerm.getDisplayableTermsForIssue returns, in that order. Everything is built once in the
 * constructor, so the list does not change when the issue's terms change later.
 */
package com.evdarix.mlks.module.kiosk.issue.details;

import android.annotation.SuppressLint;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.model.KSTerm;
import com.evdarix.mlks.module.kiosk.issue.details.views.KSTermView;

/**
 * Lists the subscription terms that give access to an issue the member has no right on: a header,
 * then the name of each term above a row whose button opens the offers.
 */
@SuppressLint("ViewConstructor")
public final class KSKioskIssueTermsDetailView extends LinearLayout {

    @NonNull public final KCIssue issue;

    @NonNull public final TextView headerView;

    public KSKioskIssueTermsDetailView(@NonNull KSRootActivity activity, @NonNull KCIssue issue) {
        super(activity);
        this.issue = issue;
        KSConfiguration configuration = activity.getAppConfiguration();
        // The theme spacing is used only as the top margin above each term name, so the header has
        // no margin above it.
        int spacing = configuration.themeDefaultSpacing(activity);
        setOrientation(VERTICAL);

        headerView = new TextView(activity);
        headerView.setText(R.string.offers_title);
        headerView.setTextSize(configuration.themeH2FontSize());
        headerView.setTextColor(configuration.themeH2Color());
        headerView.setTypeface(configuration.themeH2FontFace(activity));
        addView(headerView);

        // Terms are shown in the order this call returns them. When it returns no terms, the view
        // holds only the header.
        for (KCTerm term : KSTerm.getDisplayableTermsForIssue(issue)) {
            TextView nameView = new TextView(activity);
            nameView.setText(term.getName());
            nameView.setTextColor(configuration.themeMainTextColor());
            nameView.setTypeface(configuration.themeH3FontFace(activity));
            // The name spans the full width. Its top margin is what separates one term's block
            // from the row of the term before it.
            LayoutParams nameParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = spacing;
            addView(nameView, nameParams);

            // The KSTermView row follows its name directly, full width and with no margin of its
            // own.
            addView(new KSTermView(activity), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
