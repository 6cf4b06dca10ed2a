/*
 * Shows the issues of one title's selected version in a grid whose first cell is a full-width
 * front-issue header and whose other cells are single issue tiles, with a centered button when a
 * fetched version has no issues. onCreate resolves the title from saved state or arguments and
 * selects the user's version; onStart then either polls the server on a timer when lazy loading is
 * configured or only queries the local Realm. fetchIssuesForCurrentVersion decides on a background
 * looper whether a network fetch is due, and reloadIssuesList re-runs the Realm query on the main
 * handler, hands the results to the adapter and registers this fragment as their change listener.
 * currentVersion, currentVersionObjectId, issues and adapter are the state shared by the lifecycle
 * callbacks, the click handlers and the paging scroll listener.
 */
package com.evdarix.mlks.module.kiosk.title;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evdarix.dependencyinjection.manager.KcVersionManager;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.ads.KSINativeAdView;
import com.evdarix.mlks.core.ui.ads.KSNativeAdViewHolder;
import com.evdarix.mlks.core.ui.form.KSButtonPrimary;
import com.evdarix.mlks.core.ui.issue.KSFrontIssueView;
import com.evdarix.mlks.core.ui.issue.KSIssueView;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.kiosk.issue.KSKioskIssueFragment;
import com.evdarix.mlks.utils.KSActionsUtils;
import com.evdarix.mlks.utils.Utils;
import com.trello.rxlifecycle2.android.FragmentEvent;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.realm.RealmChangeListener;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Registered as the change listener on the current issues results, so every change to them reaches
 * onChange and re-evaluates the empty-state button.
 */
final public class KSKioskTitleFragment extends KSFragment implements RealmChangeListener<RealmResults<KCIssue>> {

    @NonNull public static final String TAG = KSKioskTitleFragment.class.getSimpleName();
    private static final String TITLE_OBJECT_ID_KEY = "TITLE_OBJECT_ID_KEY";
    private static final String TITLE_NAME_KEY = "TITLE_NAME_KEY";
    /**
     * Static, so shared by every instance; both cell click listeners ignore taps while it is true,
     * which keeps the end of a scroll gesture from opening an issue.
     */
    public static boolean didScrollInLastGesture = false;
    /**
     * Position 0 always gets this type, and the span lookup uses it to give that cell a whole row.
     */
    public final int frontIssueViewType = 0;
    public final int issueViewType = 1;

    /**
     * Selected by selectVersion; openVersionPicker and updateNoIssuesVisibility need it non-null
     * to act.
     */
    @Nullable public KCVersion currentVersion;
    /**
     * Kept next to currentVersion because the background fetch and the main-thread reload query
     * Realm by this id on their own threads, as a Realm object belongs to the thread that loaded
     * it.
     */
    @Nullable public String currentVersionObjectId;
    /**
     * Null until the first reloadIssuesList run completes; each reload replaces it with fresh
     * results sorted newest first. The lazy-loading timer passes "issues == null" as the reload
     * flag, so the first tick with no list yet forces a reload.
     */
    @Nullable public RealmResults<KCIssue> issues;

    @Nullable public RecyclerView issuesRecyclerView;
    @Nullable public RealmRecyclerViewAdapter<KCIssue, RecyclerView.ViewHolder> adapter;
    @Nullable public KSButtonPrimary noIssuesButton;
    @Nullable public SwipeRefreshLayout swipeRefreshLayout;
    public FrameLayout rootLayout;

    /**
     * Written in onDestroyView and applied in onMeasure, so a rebuilt view scrolls back to where
     * the last one was.
     */
    public int firstVisiblePosition = 0;
    /**
     * -1 can never equal a measured size, so the first onMeasure of each new view always computes
     * the span count; onCreateView resets both to -1 for that reason.
     */
    public int lastMeasuredWidth = -1;
    public int lastMeasuredHeight = -1;

    /**
     * Sent with every ad load as "titre=" plus this name; stays empty when neither saved state nor
     * arguments carry a name.
     */
    @NonNull public String titleName = "";

    /**
     * FACTORY
     **/

    @NonNull public static KSKioskTitleFragment newInstance(@NonNull KCTitle title) {
        // Only the title's object id and name travel in the arguments; onCreate looks the title up
        // again in Realm from the id.
        KSKioskTitleFragment fragment = new KSKioskTitleFragment();

        Bundle args = new Bundle();
        args.putString(TITLE_OBJECT_ID_KEY, title.getObjectId());
        args.putString(TITLE_NAME_KEY, title.getName());
        fragment.setArguments(args);

        return fragment;
    }

    /** FACTORY **/

    /**
     * LIFECYCLE
     **/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String storedObjectId = null;

        // Saved state takes precedence over the arguments; onSaveInstanceState writes the title id
        // taken from the current version's parent title.
        if (savedInstanceState != null) {
            storedObjectId = savedInstanceState.getString(TITLE_OBJECT_ID_KEY);
            titleName = savedInstanceState.getString(TITLE_NAME_KEY, "");
        } else if (getArguments() != null) {
            storedObjectId = getArguments().getString(TITLE_OBJECT_ID_KEY, null);
            titleName = getArguments().getString(TITLE_NAME_KEY, "");
        }

        if (storedObjectId != null) {
            // When no title with this id exists in Realm, or there is no context, no version is
            // selected and currentVersion stays null.
            KCTitle currentTitle = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCTitle.class).equalTo("objectId", storedObjectId).findFirst();

            Context context = getContext();

            if (currentTitle != null && context != null) {

                // selectVersion also records the choice in the default shared preferences under
                // the title's key.
                KCVersion currentVersion = KcVersionManager.INSTANCE.getUserVersion(context, currentTitle);
                if (currentVersion != null) {
                    selectVersion(currentVersion);
                }
            }
        }
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {

        // Returning null leaves every view field null, and the other methods check these fields
        // before using them.
        if (mRootActivity == null) {
            return null;
        }

        Context context = getContext();
        if (context == null) {
            return null;
        }

        final KSConfiguration configuration = mRootActivity.getAppConfiguration();

        /** Root Layout **/
        {
            rootLayout = new FrameLayout(mRootActivity);
            {
                swipeRefreshLayout = new SwipeRefreshLayout(mRootActivity);
                {
                    rootLayout.addView(swipeRefreshLayout);

                    // Pull-to-refresh is switched off; the layout is used only for its spinner,
                    // which fetchIssuesForCurrentVersion turns on and off.
                    swipeRefreshLayout.setEnabled(false);

                    RelativeLayout contentLayout = new RelativeLayout(mRootActivity);
                    {
                        lastMeasuredWidth = -1;
                        lastMeasuredHeight = -1;

                        // Built with whatever issues holds now, possibly null; the true flag lets
                        // the adapter refresh itself when the results change, while
                        // reloadIssuesList swaps in new results.
                        adapter = new RealmRecyclerViewAdapter<KCIssue, RecyclerView.ViewHolder>(issues, true) {
                            @Override
                            public int getItemCount() {
                                // The count comes straight from the adapter's data, which gives
                                // zero when there is none, so nothing is bound before the first
                                // reload.
                                int count = super.getItemCount();

                                return count;
                            }

                            @Override
                            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                                // Bound only while the results are valid and still hold this
                                // position, since they can be invalidated or shrink between layout
                                // passes.
                                if (issues != null && issues.isValid() && issues.size() > position) {
                                    if (holder instanceof KSFrontIssueView.Holder) {
                                        ((KSFrontIssueView.Holder) holder).getHeaderView().setIssue(issues.get(position));
                                    } else if (holder instanceof KSIssueView.Holder) {
                                        ((KSIssueView.Holder) holder).getIssueView().setIssue(issues.get(position));
                                    }
                                }

                                // An ad cell is loaded only the first time it is bound; later
                                // binds find isLoaded true and skip the request.
                                if (holder instanceof KSNativeAdViewHolder &&
                                        ((KSNativeAdViewHolder) holder).getView() instanceof KSINativeAdView &&
                                        !((KSINativeAdView) ((KSNativeAdViewHolder) holder).getView()).isLoaded()) {
                                    ((KSINativeAdView) ((KSNativeAdViewHolder) holder).getView()).load(null, "titre=" + titleName);
                                }
                            }

                            @NonNull
                            @Override
                            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                                // Any type other than the front type gets a tile whose height
                                // comes from the configuration; its width is whatever its grid
                                // span gives it.
                                if (viewType != frontIssueViewType) {
                                    final KSIssueView issueView = new KSIssueView(mRootActivity);

                                    issueView.setLayoutParams(
                                            new ViewGroup.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    configuration.issueViewCellHeight(mRootActivity)
                                            )
                                    );

                                    issueView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The issue read on click is the one most recently
                                            // bound to this recycled view, not the one it was
                                            // created for.
                                            if (!didScrollInLastGesture && issueView.getIssue() != null) {
                                                Map<String, Object> params = new HashMap<>(1);
                                                params.put("issueMid", issueView.getIssue().getMid());
                                                params.put("issueName", issueView.getIssue().getName());
                                                mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.TITLE_ON_CLICK_OTHER_ISSUE, params));

                                                openIssue(issueView.getIssue());
                                            }
                                        }
                                    });

                                    return new KSIssueView.Holder(issueView);
                                } else {
                                    final KSFrontIssueView frontIssueView = new KSFrontIssueView(mRootActivity);

                                    frontIssueView.setLayoutParams(
                                            new ViewGroup.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    configuration.frontIssueViewHeight(mRootActivity)
                                            )
                                    );

                                    frontIssueView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (!didScrollInLastGesture && frontIssueView.getIssue() != null) {
                                                Map<String, Object> params = new HashMap<>(1);
                                                params.put("issueMid", frontIssueView.getIssue().getMid());

                                                mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.TITLE_ON_CLICK_FRONT_ISSUE_VIEW, params));

                                                openIssue(frontIssueView.getIssue());
                                            }
                                        }
                                    });

                                    // A version picked from the header is stored, then with lazy
                                    // loading fetchIssuesForCurrentVersion(true) runs, where true
                                    // makes it reload the list even when no fetch is started.
                                    frontIssueView.setOnSelectVersionListener(new KSFrontIssueView.OnSelectVersionListerer() {
                                        @Override
                                        public void onSelectVersion(@NonNull KCVersion version) {
                                            selectVersion(version);

                                            if (configuration.kioskEnableLazyLoading()) {
                                                fetchIssuesForCurrentVersion(true);
                                            } else {
                                                reloadIssuesList();
                                            }
                                        }
                                    });

                                    return new KSFrontIssueView.Holder(frontIssueView);
                                }
                            }

                            @Override
                            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                                super.onViewRecycled(holder);
                                // Each view type releases its own content when scrolled off, so a
                                // reused holder starts empty before its next bind.
                                if (holder instanceof KSFrontIssueView.Holder) {
                                    ((KSFrontIssueView.Holder) holder).getHeaderView().recycle();
                                } else if (holder instanceof KSIssueView.Holder) {
                                    ((KSIssueView.Holder) holder).getIssueView().recycle();
                                } else if (holder instanceof KSNativeAdViewHolder) {
                                    if (((KSNativeAdViewHolder) holder).getView() instanceof KSINativeAdView) {
                                        ((KSINativeAdView) ((KSNativeAdViewHolder) holder).getView()).recycle();
                                    }
                                }
                            }

                            @Override
                            public int getItemViewType(int position) {
                                // The newest issue, at index 0 because the query sorts by date
                                // descending, becomes the front header.
                                if (position == 0) {
                                    return frontIssueViewType;
                                }

                                return issueViewType;
                            }
                        };

                        final GridLayoutManager layoutManager = new GridLayoutManager(context, 1);

                        issuesRecyclerView = new RecyclerView(context) {

                            @Override public void onMeasure(int widthSpec, int heightSpec) {
                                int widthSize = MeasureSpec.getSize(widthSpec);
                                int heightSize = MeasureSpec.getSize(heightSpec);

                                if (widthSize != lastMeasuredWidth || heightSize != lastMeasuredHeight) {
                                    lastMeasuredWidth = widthSize;
                                    lastMeasuredHeight = heightSize;

                                    // Span count is the whole number of cells that fit across;
                                    // with width 1080 and cell width 300, 3.6 floors to 3 columns,
                                    // while width 200 gives 0, which is raised to 1. It is
                                    // recomputed only when the size changes, and the saved
                                    // position is then scrolled to.
                                    int spanCount = (int) Math.floor(1.0f * lastMeasuredWidth / configuration.issueViewCellWidth(context));
                                    layoutManager.setSpanCount(spanCount < 1 ? 1 : spanCount);
                                    layoutManager.scrollToPosition(firstVisiblePosition);
                                }

                                // The span count must be set before the superclass lays out
                                // children, or the first pass would use the old column count.
                                super.onMeasure(widthSpec, heightSpec);
                            }
                        };

                        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                            @Override
                            public int getSpanSize(int position) {
                                // The front header takes all columns, so with 3 columns it fills a
                                // row and the tiles start on the next one.
                                if (issuesRecyclerView.getAdapter().getItemViewType(position) == frontIssueViewType) {
                                    return layoutManager.getSpanCount();
                                }

                                return 1;
                            }
                        });

                        issuesRecyclerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        issuesRecyclerView.setLayoutManager(layoutManager);
                        issuesRecyclerView.setAdapter(adapter);

                        // Without paging configured, only what the version fetch stores in Realm
                        // is ever shown.
                        if (configuration.kioskEnablePaging()) {
                            issuesRecyclerView.addOnScrollListener(new PagingScrollListener());
                        }

                        contentLayout.addView(issuesRecyclerView);

                        {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_down_black_24dp);
                            if (drawable != null) {
                                // The drawable is mutated before tinting so the tint does not
                                // carry over to other users of the same resource.
                                drawable = drawable.mutate();
                                DrawableCompat.setTint(drawable, configuration.themePrimaryButtonTextColor());
                            }

                            noIssuesButton = new KSButtonPrimary(mRootActivity); {
                                // Starts hidden; only updateNoIssuesVisibility shows it, after the
                                // results prove empty.
                                noIssuesButton.setVisibility(View.GONE);
                                noIssuesButton.setLayoutParams(layoutParams);
                                noIssuesButton.setText(R.string.ks_kiosk_version_no_issues_message);
                                noIssuesButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                                noIssuesButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // With no issues in this version, the button lets the user
                                        // switch to another one.
                                        openVersionPicker();
                                    }
                                });

                                contentLayout.addView(noIssuesButton);
                            }
                        }
                    }
                    // The swipe layout wraps the grid and empty button so its spinner shows above
                    // them while a fetch runs.
                    swipeRefreshLayout.addView(contentLayout);
                }
            }
        }

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (issuesRecyclerView != null && issuesRecyclerView.getLayoutParams() != null) {
            // The first fully visible position is read from the old view before it goes, and the
            // next view's first measure scrolls back to it.
            firstVisiblePosition = ((GridLayoutManager)issuesRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mRootActivity != null) {
            // Runs on every resume, so the banner check repeats each time the fragment returns to
            // the foreground.
            mRootActivity.getAppConfiguration().showHomeBannerIfNeeded(rootLayout, mRootActivity);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the title id is saved; after restore onCreate resolves the version again from that
        // title, so the choice comes back from the stored preference rather than from this bundle.
        // isValid guards against a version deleted from Realm.
        if (currentVersion != null && currentVersion.isValid() && currentVersion.getParentTitle() != null) {
            savedInstanceState.putString(KSKioskTitleFragment.TITLE_OBJECT_ID_KEY, currentVersion.getParentTitle().getObjectId());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mRootActivity == null) {
            return;
        }

        {
            KSConfiguration configuration = mRootActivity.getAppConfiguration();

            if (configuration.kioskEnableLazyLoading()) {
                // The first tick fires at once and then every refresh interval plus one second;
                // with a 60000 ms interval the ticks come at 0, 61 s and 122 s, so each later tick
                // is past the interval the fetch check uses. The subscription ends at STOP and is
                // created again on each start.
                Flowable
                        .interval(0, configuration.kioskAutoRefreshTimeInterval() + 1000L, TimeUnit.MILLISECONDS)
                        .repeat()
                        .compose(bindUntilEvent(FragmentEvent.STOP))
                        .subscribe(new Consumer<Object>() {
                            @Override public void accept(@io.reactivex.annotations.NonNull Object o) throws Exception {
                                fetchIssuesForCurrentVersion(issues == null);
                            }
                        });
            } else {
                // Without lazy loading only the local Realm data is shown, and no fetch is started
                // from here.
                reloadIssuesList();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (issues != null) {
            // Stops change callbacks while stopped; the next reloadIssuesList adds the listener
            // back to its new results.
            issues.removeChangeListener(this);
        }
    }

    /** LIFECYCLE **/

    /**
     * EVENTS
     **/

    @Override public void onChange(@ParametersAreNonnullByDefault RealmResults<KCIssue> issues) {
        // Only the empty-state button is updated here; the adapter follows the results on its own.
        updateNoIssuesVisibility();
    }

    /** EVENTS **/

    /**
     * ACTIONS
     **/

    public final void fetchIssuesForCurrentVersion(final boolean didClickOnButton) {

        // didClickOnButton means the caller wants the list reloaded even when no fetch is started,
        // as after a version change; the timer passes it only while no list is loaded. Without an
        // activity or context nothing happens.
        if (mRootActivity == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        final KSConfiguration configuration = mRootActivity.getAppConfiguration();

        // Network state is checked on the calling thread before any work is handed to the
        // background looper.
        if (Utils.isConnected(context)) {

            final KCContext kcContext = mRootActivity.getKCContext();

            // The decision runs on the KC context's background looper, so the Realm instance used
            // below is that thread's own.
            Flowable
                    .just(new Object())
                    .observeOn(AndroidSchedulers.from(kcContext.getBackgroundHandler().getLooper()))
                    .subscribe(new Consumer<Object>() {
                        @Override public void accept(@io.reactivex.annotations.NonNull Object o) {
                            // The version is looked up again by id on this thread; if it no longer
                            // exists nothing happens, not even a reload.
                            KCVersion version = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCVersion.class).equalTo("objectId", currentVersionObjectId).findFirst();
                            if (version == null) {
                                return;
                            }

                            long timeSinceLastFetchInMs = (new Date()).getTime() - KCVersion.getLastFetchTime(kcContext, version);

                            // A FETCHING state counts as a running fetch only if the last fetch
                            // began within twice the interval; older states are taken as stale.
                            // With a 60 s interval, FETCHING at 90 s skips, while FETCHING at 150
                            // s falls to the next branch and fetches again.
                            if (KCVersion.getFetchingstate(kcContext, version).getValue() == KCVersion.FetchingState.FETCHING.getValue() && timeSinceLastFetchInMs <= (long) configuration.kioskAutoRefreshTimeInterval() * 2) {

                                if (didClickOnButton) {
                                    KSKioskTitleFragment.this.reloadIssuesList();
                                }
                                Log.v(TAG, "FetchIssueForVersion : " + version.getName() + "(" + version.getMid() + "). A current operation is already fetching issues");

                            } else if (timeSinceLastFetchInMs > (long)configuration.kioskAutoRefreshTimeInterval()) {

                                // The spinner is switched on the UI thread because this code runs
                                // on the background looper.
                                if (swipeRefreshLayout != null) {
                                    mRootActivity.runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            swipeRefreshLayout.setRefreshing(true);
                                        }
                                    });
                                }

                                // Both outcomes stop the spinner, but only success reloads the
                                // list; after a failure the list keeps its current results.
                                KCVersion.fetchIssues(mRootActivity.getKC().context(), version, new KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response>() {
                                    public void onFailure(KCFetchRemoteIssuesForVersionOperation operation, KCBaseOperation.Error error) {
                                        if (swipeRefreshLayout != null) {
                                            mRootActivity.runOnUiThread(new Runnable() {
                                                @Override public void run() {
                                                    swipeRefreshLayout.setRefreshing(false);
                                                }
                                            });
                                        }
                                    }

                                    public void onSuccess(KCFetchRemoteIssuesForVersionOperation operation, KCFetchRemoteIssuesForVersionOperation.Response response) {
                                        KSKioskTitleFragment.this.reloadIssuesList();
                                        if (swipeRefreshLayout != null) {
                                            mRootActivity.runOnUiThread(new Runnable() {
                                                @Override public void run() {
                                                    swipeRefreshLayout.setRefreshing(false);
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // The interval has not elapsed, so no network call is made; the
                                // list reloads only when the caller asked.
                                if (didClickOnButton) {
                                    KSKioskTitleFragment.this.reloadIssuesList();
                                }

                                // Remaining wait in milliseconds, logged in whole seconds; 60000
                                // minus 45500 gives 14500, shown as 14s.
                                long delay = configuration.kioskAutoRefreshTimeInterval() - timeSinceLastFetchInMs;
                                Log.v(TAG, "FetchIssueForVersion : " + version.getName() + "(" + version.getMid() + "). Time interval is not over. " + delay / 1000 + "s remaining");
                            }
                        }
                    });

        } else {
            // Offline, timer ticks do nothing; a user action gets a toast on the main thread and a
            // reload of the data already stored.
            if (didClickOnButton) {
                Single
                        .just(new Object())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BiConsumer<Object, Throwable>() {
                            @Override public void accept(Object o, Throwable throwable) throws Exception {
                                Context context = getContext();

                                // The null check on the context skips the toast once the fragment
                                // has been detached.
                                if (o != null && context != null) {
                                    Toast.makeText(context, R.string.ks_core_popup_no_network_connection_text, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                reloadIssuesList();
            }
        }
    }

    /**
     * The static lastIssueDateFetched is shared by all fragments; a request asks for issues up to
     * the given issue's date with no start date, and only a successful response records that date,
     * so a failed request can be tried again.
     */
    public final void fetchMoreIssues(KCIssue issue) {
        // Skip when issues up to this date have already been fetched
        if (KCFetchRemoteIssuesForVersionOperation.lastIssueDateFetched == null || !KCFetchRemoteIssuesForVersionOperation.lastIssueDateFetched.equals(issue.getDate())) {
            KCVersion selectedVersion = currentVersion;

            if (issue != null && selectedVersion != null) {
                KCVersion.fetchIssuesWithDates(
                        getRootActivity().getKCContext(),
                        selectedVersion,
                        null,
                        issue.getDate(),
                        new FetchIssuesListener(issue.getDate())
                );
            }
        }
    }

    /**
     * Owned issues open the issue screen only when they have add-ins, otherwise their content is
     * requested directly.
     */
    public final void openIssue(@NonNull KCIssue issue) {
        if (mRootActivity == null) {
            return;
        }

        // The status alone picks the branch; every status other than OWNED takes the default
        // branch.
        KCIssue.Status issueStatus = KCIssue.getStatus(issue);

        switch (issueStatus) {
            case OWNED:
                if (!KCIssue.getAddIns(issue).isEmpty()) {
                    mRootActivity.pushFragmentToBackStack(KSKioskIssueFragment.newInstance(issue));
                } else {
                    KSActionsUtils.requestIssueContent(mRootActivity, issue, RequestContext.none());
                }
                break;
            default:
                // A non-owned issue opens the issue screen when it has add-ins or when no release
                // to open or install is found; only with a release and no add-ins is content
                // requested directly.
                if (!KCIssue.getAddIns(issue).isEmpty() || KCIssue.getIssueReleaseToOpenOrInstall(mRootActivity.getKCContext(), issue, null) == null) {
                    mRootActivity.pushFragmentToBackStack(KSKioskIssueFragment.newInstance(issue));
                } else {
                    KSActionsUtils.requestIssueContent(mRootActivity, issue, RequestContext.none());
                }
                break;
        }
    }

    /**
     * Both fields are set before the parent-title check, so the in-memory selection holds even
     * when it cannot be saved.
     */
    public final void selectVersion(@NonNull KCVersion newVersion) {
        currentVersion = newVersion;
        currentVersionObjectId = newVersion.getObjectId();

        if (newVersion.getParentTitle() == null) {
            Log.e(TAG, "Unable to store currentVersion in sharedPreferences because parentTitle is null.");
            return;
        }

        {
            // The preference key is "version_" plus the title's mid, and the value is the
            // version's mid; apply writes it without waiting for disk.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString("version_" + newVersion.getParentTitle().getMid(), newVersion.getMid());
            editor.apply();
        }
    }

    /**
     * Does nothing unless a version with a parent title is selected and the activity is attached.
     */
    public final void openVersionPicker() {

        if (currentVersion != null && currentVersion.getParentTitle() != null && mRootActivity != null) {
            final KSConfiguration configuration = mRootActivity.getAppConfiguration();

            // Catalog versions of the same title, listed in query order; a dialog index maps back
            // to the same position in these results.
            final RealmResults versions = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance()
                    .where(KCVersion.class)
                    .equalTo("parentTitle.objectId", currentVersion.getParentTitle().getObjectId())
                    .equalTo("inCatalog", true)
                    .findAll();
            {
                // Names are copied into a list because the dialog takes a CharSequence array.
                ArrayList<CharSequence> versionsDescriptions = new ArrayList<>();
                for (KCVersion loopVersion : (RealmResults<KCVersion>) versions) {
                    versionsDescriptions.add(loopVersion.getName());
                }

                // The negative button can be recolored only after show(), as an AlertDialog
                // creates its buttons when shown.
                new AlertDialog.Builder(mRootActivity)
                        .setTitle(mRootActivity.getString(R.string.ks_kiosk_version_picker_title))
                        .setItems(versionsDescriptions.toArray(new CharSequence[versionsDescriptions.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KCVersion selectedVersion = null;

                                // A bounds check covers results that shrank while the dialog was
                                // open; with no match the version is kept, but the list is still
                                // fetched or reloaded and the event is sent without a versionMid.
                                if (which < versions.size()) {
                                    selectedVersion = (KCVersion) versions.get(which);
                                }
                                if (selectedVersion != null) {
                                    selectVersion(selectedVersion);
                                }

                                if (configuration.kioskEnableLazyLoading()) {
                                    fetchIssuesForCurrentVersion(true);
                                } else {
                                    reloadIssuesList();
                                }

                                {
                                    // The map starts with room for one entry, the only key it can
                                    // hold.
                                    Map<String, Object> params = new HashMap<>(1);
                                    if (selectedVersion != null) {
                                        params.put("versionMid", selectedVersion.getMid());
                                    }

                                    mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.KIOSK_PRESENT_VERSION, params));
                                }
                            }
                        })
                        .setNegativeButton(mRootActivity.getString(R.string.ks_kiosk_version_picker_cancel), null)
                        .show()
                        .getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(configuration.themeMainTextColor());
            }
        }
    }

    /**
     * Does nothing without an activity. Posting to the main handler lets this be called from the
     * background looper and keeps the query, the adapter update and listener registration on the
     * main thread.
     */
    public final void reloadIssuesList() {

        if (mRootActivity == null) {
            return;
        }

        mRootActivity.getKCContext().getMainHandler().post(new Runnable() {
            @Override public void run() {
                if (issues != null) {
                    // The listener comes off the old results before they are replaced, so stale
                    // results send no more callbacks.
                    issues.removeChangeListener(KSKioskTitleFragment.this);
                }

                // Issues of the current version that are in the catalog and are not add-ins,
                // newest first, so index 0 is the newest issue.
                issues = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance()
                        .where(KCIssue.class)
                        .equalTo("parentVersion.objectId", currentVersionObjectId)
                        .equalTo("inCatalog", true)
                        .equalTo("isAddIn", false)
                        .sort("date", Sort.DESCENDING)
                        .findAll();

                if (adapter != null) {
                    // Without a view the adapter is null and only the results are replaced;
                    // onCreateView then builds its adapter from them.
                    adapter.updateData(issues);
                }

                if (issues != null) {
                    // Adding the listener after the swap makes onChange follow only the results
                    // now shown.
                    issues.addChangeListener(KSKioskTitleFragment.this);
                }
            }
        });
    }

    /** ACTIONS **/

    /**
     * HELPERS
     **/

    public final void updateNoIssuesVisibility() {

        // Needs the view built and the activity attached.
        if (noIssuesButton == null || mRootActivity == null) {
            return;
        }

        // Shown only when valid results are empty and the version has a nonzero last fetch time,
        // so an empty list before any fetch does not show the button.
        if (issues != null && issues.isValid() && issues.size() == 0 && currentVersion != null && KCVersion.getLastFetchTime(mRootActivity.getKCContext(), currentVersion) != 0) {
            noIssuesButton.setVisibility(View.VISIBLE);
        } else {
            noIssuesButton.setVisibility(View.GONE);
        }
    }

    /** HELPERS **/

    /**
     * ACCESSORS
     **/

    public static void setDidScrollInLastGesture(boolean didScrollInLastGesture) {
        KSKioskTitleFragment.didScrollInLastGesture = didScrollInLastGesture;
    }

    /** ACCESSORS **/

    /**
     * CLASSES
     **/

    public class FetchIssuesListener implements KCBaseOperation.Listener<KCFetchRemoteIssuesForVersionOperation, KCFetchRemoteIssuesForVersionOperation.Response> {
        /**
         * Date of the last listed issue when the request was made, recorded only on success.
         */
        public final Date lastIssueDate;

        public FetchIssuesListener(Date lastIssueDate) {
            this.lastIssueDate = lastIssueDate;
        }

        @Override
        public void onSuccess(KCFetchRemoteIssuesForVersionOperation operation, KCFetchRemoteIssuesForVersionOperation.Response response) {

            // A null date leaves the shared marker as it was.
            if (lastIssueDate != null) {
                KCFetchRemoteIssuesForVersionOperation.lastIssueDateFetched = lastIssueDate;
            }
        }

        @Override
        public void onFailure(KCFetchRemoteIssuesForVersionOperation operation, KCBaseOperation.Error error) {
        }
    }

    /**
     * Each instance keeps its own loading flag, and onCreateView attaches a new one to each view
     * it builds.
     */
    public class PagingScrollListener extends RecyclerView.OnScrollListener {
        public Boolean isLoadingMore = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The cast works for the grid manager set in onCreateView, since GridLayoutManager
            // extends LinearLayoutManager.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            int adapterItemCount = layoutManager.getItemCount();

            if (adapterItemCount > 0) {

                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                // With 20 items, last visible position 19 is past 18 and starts a load; the flag
                // clears only once the last visible position drops below 18, and at exactly 18
                // neither branch runs, so one load per approach to the end.
                if (!isLoadingMore && lastVisibleItemPosition > adapterItemCount - 2) {
                    isLoadingMore = true;
                    // The adapter data is sorted newest first, so last() is the oldest issue shown
                    // and its date bounds the older page.
                    fetchMoreIssues(adapter.getData().last());
                } else if (lastVisibleItemPosition < adapterItemCount - 2) {
                    isLoadingMore = false;
                }
            }
        }
    }
}
