/*
 * Reads the issue mid and release format from the arguments and looks the issue up in Realm in
 * onCreate. onCreateView builds an empty scroll list. It registers the fragment once as a change
 * listener on the issue, starts a summary fetch when the issue has no articles, and fills the
 * list. fillArticles rebuilds the whole list from a Realm query on every issue change. It does
 * nothing once onDestroyView has cleared the layout. Each article row captures the issue, the
 * release format and the article's mid for its click.
 */
package com.evdarix.mlks.module.kiosk.issue.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.base.KSModuleInterface;
import com.evdarix.mlks.utils.KSActionsUtils;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Summary (table of contents) of an issue: the issue's title, then one row per article with its
 * page. A tap on an article requests the issue content, for the reader to open at that article,
 * in the given release format when one is given. Articles not fetched yet are fetched, and the list fills in when they arrive.
 */
public final class KSKioskIssueSummaryFragment extends Fragment implements KSModuleInterface, RealmChangeListener<KCIssue> {

    @NonNull private static final String ISSUE_MID = "ISSUE_MID";
    @NonNull private static final String RELEASE_FORMAT = "RELEASE_FORMAT";

    /**
     * This is null when no mid was given or Realm has no issue with that mid, and then the list
     * stays empty.
     */
    @Nullable public KCIssue issue;
    @Nullable public String releaseFormat;
    @Nullable public LinearLayout articlesLayout;
    /**
     * This keeps a rebuilt view from registering the change listener a second time.
     */
    public boolean listening = false;

    @NonNull
    public static Fragment newInstance(@NonNull String issueMid, @Nullable String releaseFormat) {
        KSKioskIssueSummaryFragment fragment = new KSKioskIssueSummaryFragment();
        Bundle args = new Bundle();
        args.putString(ISSUE_MID, issueMid);
        args.putString(RELEASE_FORMAT, releaseFormat);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.ks_kiosk_front_issue_view_summary_button_title);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String issueMid = getArguments().getString(ISSUE_MID);
            releaseFormat = getArguments().getString(RELEASE_FORMAT);
            if (issueMid != null) {
                issue = Utils.getRealmInstance().where(KCIssue.class).equalTo("mid", issueMid).findFirst();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        articlesLayout = new LinearLayout(getContext());
        articlesLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(articlesLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FragmentActivity activity = getActivity();
        // The listener, the fetch and the list all need a valid issue and a KSRootActivity host.
        // Otherwise only the empty scroll view is returned.
        if (issue != null && issue.isValid() && activity instanceof KSRootActivity) {
            if (!listening) {
                issue.addChangeListener(this);
                listening = true;
            }
            // A fetch starts only when the issue has no articles. The list is filled right away
            // anyway, so the header shows while the fetch runs.
            if (issue.getNumberOfArticles() == 0) {
                KCIssue.fetchSummary(((KSRootActivity) activity).getKCContext(), issue);
            }
            fillArticles();
        }
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later changes of the issue find no layout and are ignored.
        articlesLayout = null;
    }

    @Override
    public void onChange(@NonNull KCIssue changedIssue) {
        // Every change to the issue rebuilds the entire list.
        fillArticles();
    }

    public void fillArticles() {
        final FragmentActivity activity = getActivity();
        final LinearLayout layout = articlesLayout;
        final KCIssue currentIssue = issue;
        // Exits without changes when the view is gone, when the host is not a KSRootActivity, or
        // when the issue is missing or no longer valid.
        if (layout == null || !(activity instanceof KSRootActivity) || currentIssue == null || !currentIssue.isValid()) {
            return;
        }
        final KSRootActivity rootActivity = (KSRootActivity) activity;
        KSConfiguration configuration = rootActivity.getAppConfiguration();
        int padding = configuration.themeDefaultPadding(rootActivity);
        // Clearing first means repeated calls, one per issue change, never leave duplicate rows.
        layout.removeAllViews();

        TextView headerView = new TextView(rootActivity);
        headerView.setText(currentIssue.getName());
        headerView.setTextColor(configuration.summaryRubricNameTextColor(rootActivity));
        headerView.setTypeface(configuration.summaryRubricNameFontFace(rootActivity));
        headerView.setTextSize(configuration.summaryRubricNameFontSize());
        headerView.setPadding(padding, padding, padding, padding);
        layout.addView(headerView);

        // Articles are matched through their issue's objectId and listed in ascending page order.
        RealmResults<KCIssueArticle> articles = Utils.getRealmInstance().where(KCIssueArticle.class)
                .equalTo("issue.objectId", currentIssue.getObjectId())
                .sort("page", Sort.ASCENDING)
                .findAll();
        for (KCIssueArticle article : articles) {
            TextView articleView = new TextView(rootActivity);
            // The page is nullable, and a missing page leaves only the title in the row text.
            Integer page = article.realmGet$page();
            String title = article.realmGet$title() != null ? article.realmGet$title() : "";
            final String articleMid = article.realmGet$mid();
            // For example, the title Editorial on page 3 shows "Editorial — p. 3", and a null
            // title with page 5 shows " — p. 5".
            articleView.setText(page != null ? title + " — p. " + page : title);
            articleView.setTextColor(configuration.summaryArticleTitleTextColor());
            articleView.setTypeface(configuration.summaryArticleTitleFontFace(rootActivity));
            articleView.setTextSize(configuration.summaryArticleTitleFontSize());
            articleView.setPadding(padding, padding / 2, padding, padding / 2);
            articleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validity is checked again at tap time, since the issue can become invalid
                    // after the row was built.
                    if (currentIssue.isValid()) {
                        // The article's mid goes into the request context, and releaseFormat is
                        // read from the field when the row is tapped.
                        KSActionsUtils.requestIssueContent(rootActivity, currentIssue, releaseFormat, new RequestContext(0, articleMid));
                    }
                }
            });
            layout.addView(articleView);
        }
    }
}
