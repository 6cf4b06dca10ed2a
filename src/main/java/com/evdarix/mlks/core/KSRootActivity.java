/*
 * Hosts the app's navigation shell. It is an abstract activity whose subclass supplies the
 * KSConfiguration, and it swaps module fragments into R.id.app_main_container from the drawer, the
 * bottom bar, the search button and deep links, while HomePresenter decides which goTo method to
 * call. It also receives the KC operation and reader stats callbacks it implements, and turns most
 * of them into KSEvent values pushed through mKSEvents for the observers subscribed in onCreate.
 * Opening an issue ends in contextDidFinishPreparingForReadingIssueRelease, which configures and
 * launches the PDF reader and records the page per issue for the next opening. Lifecycle methods
 * forward to the tracking manager, the KC context and the presenter, which are only assigned in
 * onCreate.
 */
package com.evdarix.mlks.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.evdarix.dependencyinjection.manager.KcTitleManager;
import com.evdarix.dependencyinjection.manager.KcVersionManager;
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository;
import com.evdarix.lib.mlkc.KC;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingManager;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.base.KCOperation;
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus;
import com.evdarix.lib.mlkc.operations.standard.KCCompileRightsOperation;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteCategoriesOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.operations.standard.KCPrepareIssueReleaseForReadingOperation;
import com.evdarix.lib.mlkc.operations.standard.KCPurchaseProductOperation;
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation;
import com.evdarix.lib.mlkc.operations.standard.KCUseConsumableOperation;
import com.evdarix.lib.mlkc.utilities.debug.ui.KCDebugActivity;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.lib.mlkc.utilities.model.KCConsumableUtils;
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.KCGooglePlayPurchaseBackend;
import com.evdarix.lib.pdfreader.PdfReader;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.PageListener;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.config.menu.KSMenuTypeItem;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.events.observers.KSDebugObserver;
import com.evdarix.mlks.core.events.observers.KSMediametrieObserver;
import com.evdarix.mlks.core.events.observers.KSOJDObserver;
import com.evdarix.mlks.core.events.observers.KSStatsObserver;
import com.evdarix.mlks.core.events.observers.KSTutorialObserver;
import com.evdarix.mlks.core.events.observers.KSWebAuthObserver;
import com.evdarix.mlks.core.ui.search.KSSearchFragment;
import com.evdarix.mlks.core.utilities.KSDateFormatter;
import com.evdarix.mlks.core.utilities.model.KSIssue;
import com.evdarix.mlks.core.utilities.model.KSSetting;
import com.evdarix.mlks.module.about.KSAboutFragment;
import com.evdarix.mlks.module.base.KSDialogFragment;
import com.evdarix.mlks.module.base.KSModuleInterface;
import com.evdarix.mlks.module.base.KSOnMarketingViewChangeListener;
import com.evdarix.mlks.module.base.KSWebViewDialogFragment;
import com.evdarix.mlks.module.feed.KSFeedPagerFragment;
import com.evdarix.mlks.module.feed.article.ArticleFragment;
import com.evdarix.mlks.module.feed.articleLoader.ArticleLoaderFragment;
import com.evdarix.mlks.module.gdpr.GDPRSettingFragment;
import com.evdarix.mlks.module.home.HomeContract;
import com.evdarix.mlks.module.home.HomePresenter;
import com.evdarix.mlks.module.home.interactors.HomeDebugInteractor;
import com.evdarix.mlks.module.home.interactors.HomeMenuInteractor;
import com.evdarix.mlks.module.home.interactors.HomeUserInteractor;
import com.evdarix.mlks.module.home.models.HomeMenuItemModel;
import com.evdarix.mlks.module.home.routers.HomeLegalRouter;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.mlks.module.library.KSLibraryFragment;
import com.evdarix.mlks.module.news.KSNewsFragment;
import com.evdarix.mlks.module.offers.KsOffersFragment;
import com.evdarix.mlks.module.settings.KSSettingsFragment;
import com.evdarix.mlks.module.tutorial.KSTutorialView;
import com.evdarix.mlks.utils.DeepLinkingUtils;
import com.evdarix.mlks.utils.GlideUtils;
import com.evdarix.mlks.utils.KCUtils;
import com.evdarix.mlks.utils.KSActionsUtils;
import com.evdarix.mlks.utils.StorageUtils;
import com.evdarix.mlks.utils.Utils;
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import io.reactivex.Observer;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * App root activity.
 * <p>
 * This activity is the root of the app navigation. It switches between module fragments or displays other activities.
 */
@SuppressLint("Registered")
public abstract class KSRootActivity extends RxAppCompatActivity implements KCFetchRemoteCategoriesOperation.ContextListener, KCCompileRightsOperation.ContextListener, KCFetchRemoteIssuesForVersionOperation.ContextListener, KCUseConsumableOperation.ContextListener, KCUpdateDeviceIdFromGoogleAccountOperation.ContextListener, KCPurchaseProductOperation.ContextListener, KCPrepareIssueReleaseForReadingOperation.ContextListener, KCDownloadIssueReleaseOperation.ContextListener, StatsListener, HomeContract.View, HomeContract.Navigation, RemoteV4Repository.APIRequestListener {


    public static final String SEARCH_FRAGMENT_TAG = "SEARCH_FRAGMENT_TAG";

    /**
     * Fully qualified class name, used as the log tag here and returned by getTag() for code such
     * as the reader's share callback.
     */
    public static final String logTag = KSRootActivity.class.getName();

    /**
     * Application configuration.
     */
    @NonNull
    public final KSConfiguration mConfiguration = createAppConfiguration();
    /**
     * Marketing carousel source URLs known to the app. On first creation onCreate adds the catalog
     * and default-category URLs and hands this set to KCUtils.loadConfig.
     * syncCarouselSourceUrlsWithDbData adds per-category URLs and treats any newly added one as a
     * reason to refresh carousels. Being a HashSet, it ignores duplicates.
     */
    @NonNull
    public final Set<String> carouselSourceUrls = new HashSet<>();
    /**
     * Listeners called by notifyMarketingViewChange. This is a HashSet, so registering the same
     * listener twice notifies it once, and the call order is unspecified.
     */
    @NonNull
    public final Set<KSOnMarketingViewChangeListener> marketingViewChangeListeners = new HashSet<>();
    /**
     * Subject emitting the KSEvents of the application. They are observed to provide analytics.
     */
    @NonNull
    public PublishSubject<KSEvent> mKSEvents = PublishSubject.create();
    /**
     * Assigned in onCreate from R.id.drawer_layout; the methods that use this field check it for
     * null first.
     */
    @Nullable
    public DrawerLayout drawerLayout;
    /**
     * Created in onCreate only when drawerLayout exists, and set back to null in onDestroy.
     * getDrawerToggle returns it to the back stack listener, which enables the drawer indicator
     * only at the root.
     */
    @Nullable
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Set by onActivityResult when the reader's request code comes back and cleared near the end
     * of onResume. It is therefore true only between those two calls, including while APP_RESUME
     * is emitted.
     */
    public boolean readerJustFinished = false;
    /**
     * Not assigned in this class; setMenuItemReviewVisible does nothing while it is null.
     */
    public MenuItem reviewMenuItem;
    @Nullable
    public Toolbar toolbar;
    /**
     * True from onResume until onPause; read through isForeground.
     */
    public boolean foreground = false;
    /**
     * Last tutorial overlay created by displayTutorial; a non-null parent means it is currently
     * attached to the drawer layout.
     */
    @Nullable
    public KSTutorialView tutorialView;

    /**
     * Created in onCreate only when title or article search is enabled, so it stays null
     * otherwise.
     */
    public AppCompatImageButton searchButton;

    /**
     * Bottom navigation bar. initBottomMenu fills it, and showFragment shows it for root fragments
     * and hides it for pushed ones.
     */
    public BottomNavigationView bottomNavigationView;

    /**
     * Built at the end of onCreate's setup and told about each later lifecycle step. It calls back
     * into the HomeContract.View and Navigation methods implemented here.
     */
    public HomePresenter presenter;

    /**
     * Taken from the application's dependencies in onCreate and forwarded every lifecycle call
     * from onCreate to onDestroy.
     */
    public ITrackingManager trackingManager;

    /**
     * Lets the presenter navigate, then returns true for non-selectable entries so the click
     * counts as consumed and the bar does not mark them as checked. Selectable entries return
     * false and are checked normally.
     */
    private boolean onBottomMenuItemClicked(HomeMenuItemModel menuItemModel, MenuItem menuItem) {
        presenter.onNavigationMenuClicked(menuItemModel);
        return !menuItemModel.isSelectable();
    }

    /**
     * Navigates through the presenter and closes the start drawer. It returns false so the menu's
     * default handling still runs.
     */
    private boolean onDrawerMenuItemClicked(HomeMenuItemModel menuItemModel, DrawerLayout drawerLayout, MenuItem menuItem) {
        presenter.onNavigationMenuClicked(menuItemModel);
        drawerLayout.closeDrawer(Gravity.START);
        return false;
    }

    /**
     * Reads the stored launch counter (0 when absent), adds one and writes it back asynchronously
     * with apply, then emits APP_N_LAUNCH carrying the new count. On a fresh install the first
     * call stores and reports 1.
     */
    public final void incrementLaunchCount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int numberOfLaunch = sp.getInt("SP_APP_N_LAUNCH", 0) + 1;
        sp.edit().putInt("SP_APP_N_LAUNCH", numberOfLaunch).apply();

        Map<String, Object> eventData = new HashMap<>(1);
        eventData.put("nbLaunch", numberOfLaunch);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.APP_N_LAUNCH, eventData));
    }

    /**
     * Only fragments implementing KSModuleInterface are shown; any other fragment is ignored
     * silently, because the title step below needs that interface.
     */
    public final void showFragment(final Fragment fragment, Boolean rootFragment, @Nullable final String tag) {

        if (!(fragment instanceof KSModuleInterface)) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        // On large screens with tablet dialogs enabled, dialog fragments float over the current
        // screen instead of replacing it, so the back stack, toolbar and bottom bar stay
        // untouched.
        if (fragment instanceof KSDialogFragment && Utils.isLargeScreen(this) && getAppConfiguration().enabledDialogForTablet()) {
            final KSDialogFragment dialog = (KSDialogFragment) fragment;
            dialog.show(manager, "fragment_alert");
        } else {
            Toolbar tb = findViewById(R.id.toolbar);
            // Clears menu items left by the previous module, so the new fragment starts with an
            // empty toolbar menu.
            tb.getMenu().clear();


            if (rootFragment) {
                bottomNavigationView.setVisibility(View.VISIBLE);
                // A null name with the inclusive flag pops every back stack entry before the root
                // is replaced. A root fragment therefore starts with an empty stack, and
                // getCurrentFragment finds it by ROOT_FRAGMENT_TAG.
                manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                manager.beginTransaction()
                        .setReorderingAllowed(false)
                        .replace(R.id.app_main_container, fragment, "ROOT_FRAGMENT_TAG")
                        .commit();
            } else {
                bottomNavigationView.setVisibility(View.GONE);
                if (tag != null) {
                    // Pops back to and including the last entry pushed with the same tag, so
                    // screens sharing a tag replace each other instead of piling up. Example: with
                    // back stack [Article, Search], a new article with ArticleFragment's tag pops
                    // Search and Article and then pushes the new one, leaving [Article]. When no
                    // entry has the tag, nothing is popped.
                    manager.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // Pushed fragments go on the back stack under the given tag, which may be null, so
                // Back returns to the previous screen.
                manager.beginTransaction()
                        .setReorderingAllowed(false)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.app_main_container, fragment)
                        .addToBackStack(tag)
                        .commit();
            }

            // Root screens show the app logo; pushed screens switch the toolbar to text and use
            // the module's own title.
            if (rootFragment) {
                setToolbarLogo();
            } else {
                setToolbarTitle();
                setTitle(((KSModuleInterface) fragment).getTitle(this));
            }
        }
    }

    /**
     * Shows a confirmation dialog and returns true only when the back stack is empty, meaning Back
     * would leave the root screen; callers then skip the default back handling. Confirming
     * finishes the activity, and cancelling does nothing.
     */
    public final boolean showExitDialogIfNoBackStack() {
        final FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() < 1) {
            this.showMessage(
                    R.string.home_exit_dialog_title,
                    R.string.home_exit_dialog_description,
                    R.string.home_exit_dialog_ok_button,
                    (dialog, which) -> onExitConfirmed(dialog, which),
                    R.string.home_exit_dialog_cancel_button,
                    (dialog, which) -> {
                        // nothing
                    }
            );

            return true;
        }

        return false;
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Add an OnMarketingViewChangeListener to be notified when the marketing view could display a different content.
     *
     * @param listener The listener to notify.
     */
    public void addOnMarketingViewChangeListener(@NonNull KSOnMarketingViewChangeListener listener) {
        this.marketingViewChangeListeners.add(listener);
    }

    /**
     * Hides the soft keyboard attached to the view's window; does nothing when the input service
     * is unavailable.
     */
    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            IBinder windowToken = view.getWindowToken();
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Emits CORE_FAIL_DOWNLOAD with the release, which may be null. It then turns the three error
     * codes handled below into a snackbar or a toast; any other code, or no error at all, shows
     * nothing.
     */
    @Override
    public void contextDidFailToDownloadIssueRelease(@NonNull KCDownloadIssueReleaseOperation kcDownloadIssueReleaseOperation, @Nullable KCIssue kcIssue, @Nullable KCIssueRelease kcIssueRelease, @NonNull RequestContext requestContext) {
        // Emits an event.
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("release", kcIssueRelease);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_FAIL_DOWNLOAD, eventData));

        if (kcDownloadIssueReleaseOperation.getResultError() != null) {
            switch (kcDownloadIssueReleaseOperation.getResultError().code) {
                case 43:
                    // External storage not mounted.
                    if (drawerLayout != null) {
                        // The snackbar needs the drawer layout as its anchor view, so without one
                        // nothing is shown for this error.
                        Snackbar snackBar = Snackbar.make(drawerLayout, R.string.ks_core_error_external_storage_not_mounted, Snackbar.LENGTH_LONG);
                        // A configured color of -1 leaves the default snackbar background in
                        // place.
                        int color = getAppConfiguration().snackbarCustomBackgroundColor(getApplicationContext());
                        if (color != -1) {
                            snackBar.getView().setBackgroundColor(color);
                        }
                        snackBar.show();
                    }
                    break;
                case 42:
                    // No free space.
                    Toast.makeText(this, getString(R.string.ks_core_toast_no_free_space), Toast.LENGTH_LONG).show();
                    break;
                case -42303:
                    // Maximum number of downloads reached for this issue.
                    Toast.makeText(this, getString(R.string.ks_core_popup_max_download_for_issue_text), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    @Override
    public void contextDidFailCompilingRights(@NonNull KCCompileRightsOperation kcCompileRightsOperation) {

    }

    @Override
    public void contextDidFailToFetchRemoteCategories(@NonNull KCFetchRemoteCategoriesOperation kcFetchRemoteCategoriesOperation) {

    }

    @Override
    public void contextDidFailToFetchRemoteIssuesForVersion(@NonNull KCFetchRemoteIssuesForVersionOperation kcFetchRemoteIssuesForVersionOperation) {
        Log.i(logTag, "fail: KCFetchRemoteIssuesForVersionOperation");
    }

    /**
     * Offers to delete the release from the database only when its content path is set but the
     * file cannot be read; other preparation failures are ignored here.
     */
    @Override
    public void contextDidFailToPrepareForReadingIssueRelease(@NonNull KCPrepareIssueReleaseForReadingOperation kcPrepareIssueReleaseForReadingOperation, @Nullable KCIssue kcIssue, @Nullable KCIssueRelease kcIssueRelease, @NonNull RequestContext requestContext) {
        if (kcIssueRelease != null && kcIssueRelease.getContentPath() != null && !new File(kcIssueRelease.getContentPath()).canRead()) {
            // The release content can't be read: ask the user to delete it.
            StorageUtils.askUserToDeleteReleaseFromDB(this, kcIssueRelease);
        }
    }

    /**
     * Shows a toast chosen by the status code: 0 to 3 map to the four purchase messages, and any
     * other code is only logged. It then emits one event for the product, checking the issue id
     * before the term id.
     */
    @Override
    public void contextDidFailToPurchaseProduct(@NonNull KCPurchaseProductOperation kcPurchaseProductOperation, int i, @NonNull RequestContext requestContext) {
        switch (i) {
            case 0:
                Toast.makeText(this, R.string.ks_core_popup_purchase_success, Toast.LENGTH_LONG).show();
                break;
            case 1: {
                Toast.makeText(this, R.string.ks_core_popup_purchase_failure, Toast.LENGTH_LONG).show();
                break;
            }
            case 2:
                Toast.makeText(this, R.string.ks_core_popup_purchase_already, Toast.LENGTH_LONG).show();
                break;
            case 3:
                Toast.makeText(this, R.string.ks_core_popup_purchase_not_found, Toast.LENGTH_LONG).show();
                break;
            default:
                Log.w(logTag, "Unknow purchase statusCode");
        }

        if (kcPurchaseProductOperation.getIssueObjectId() != null) {
            // Looks the issue up in Realm by objectId. findFirst gives null when no row matches,
            // so the event may carry a null issue.
            KCIssue issue = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", kcPurchaseProductOperation.getIssueObjectId()).findFirst();

            Map<String, Object> eventData = new HashMap<>(1);
            eventData.put("issue", issue);
            mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_FAIL_PURCHASE_ISSUE, eventData));
        } else if (kcPurchaseProductOperation.getTermObjectId() != null) {
            KCTerm term = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCTerm.class).equalTo("objectId", kcPurchaseProductOperation.getTermObjectId()).findFirst();

            Map<String, Object> eventData = new HashMap<>(1);
            eventData.put("term", term);
            mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_CANCEL_PURCHASE_TERM, eventData));
        }
    }

    @Override
    public void contextDidFailToUpdateDeviceIdFromGoogleAccount(@NonNull KCUpdateDeviceIdFromGoogleAccountOperation kcUpdateDeviceIdFromGoogleAccountOperation) {
        // Uses the kiosk title as the dialog title; this showMessage overload gives a single OK
        // button that dismisses.
        showMessage(mConfiguration.kioskTitle(this), getString(R.string.ks_purchases_device_google_account_not_synchronized));
    }

    @Override
    public void contextDidFailToUseConsumable(@NonNull KCUseConsumableOperation kcUseConsumableOperation, @Nullable KCConsumable kcConsumable, @Nullable KCIssue kcIssue) {
        Log.i(logTag, "fail: KCUseConsumableOperation");
    }

    @Override
    public void contextDidFinishCompilingRights(@NonNull KCCompileRightsOperation kcCompileRightsOperation) {
        // When rights compilation finishes, autoDownloadLastIssues checks each auto-download title
        // again.
        autoDownloadLastIssues();
    }

    @Override
    public void contextDidFinishDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation kcDownloadIssueReleaseOperation, @Nullable KCIssue kcIssue, @Nullable KCIssueRelease kcIssueRelease, @NonNull RequestContext requestContext) {
        // Emits an event.
        Map<String, Object> eventData = new HashMap<>(1);
        eventData.put("release", kcIssueRelease);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_FINISH_DOWNLOAD, eventData));
    }

    @Override
    public void contextDidFinishFetchingRemoteCategories(@NonNull KCFetchRemoteCategoriesOperation kcFetchRemoteCategoriesOperation) {
        // New categories may bring new carousel URLs, so the set is synced, and carousels are
        // refreshed when it grew.
        syncCarouselSourceUrlsWithDbData();
    }

    @Override
    public void contextDidFinishFetchingRemoteIssuesForVersion(@NonNull KCFetchRemoteIssuesForVersionOperation kcFetchRemoteIssuesForVersionOperation) {
        Log.i(logTag, "finish: KCFetchRemoteIssuesForVersionOperation");
        // A new issue list may contain a newer last issue, so auto download runs again.
        autoDownloadLastIssues();
    }

    @Override
    public void contextDidFinishPreparingForReadingIssueRelease(@NonNull KCPrepareIssueReleaseForReadingOperation kcPrepareIssueReleaseForReadingOperation, @Nullable KCIssue issue, @Nullable KCIssueRelease issueRelease, @NonNull RequestContext requestContext) {
        // The reader opens only when issue, release and content path are all present and no open
        // reader exists; each early return only logs.
        if (issueRelease == null || issue == null) {
            Log.e(logTag, "Unable to open PDFReader because release or issue is null.");
            return;
        }

        if (issueRelease.getContentPath() == null) {
            Log.e(logTag, "Unable to open PDFReader because release content path is null.");
            return;
        }

        // An open current reader blocks this request.
        PdfReader pdfReader = PdfReader.getCurrentReader();
        if (pdfReader != null && !pdfReader.isClosed()) {
            Log.e(logTag, "Unable to open PDFReader because it is already opened.");
            return;
        }

        // Answers every reader setting from mConfiguration, so reader colors, orientation, double
        // page, sections and sharing follow the app configuration. shareArticleContent also uses
        // the issue and issueRelease captured from this call.
        PdfReader.Configuration configuration = new PdfReader.Configuration() {

            @NonNull
            @Override
            public ArticleWebView createArticleWebView(@NonNull final Context context, @NonNull String content) {
                return mConfiguration.createArticleWebView(context, content);
            }

            @Override
            public int getNavigationTextColor() {
                return mConfiguration.navigationTintColorComplement();
            }

            @Override
            public int getNavigationTintColor(@NonNull Context context) {
                return mConfiguration.navigationTintColor(context);
            }

            @Override
            public boolean isLandscapeOnly() {
                return mConfiguration.isReaderLandscapeOnly();
            }

            @Override
            public int getDeselectedSectionTextColor(@NonNull Context context) {
                return mConfiguration.themeMainTintColor(context);
            }

            @Override
            public int getSelectedPageBorderColor(@NonNull Context context) {
                return mConfiguration.themeMainTintColor(context);
            }

            @Override
            public int getSelectedSectionTextColor() {
                return mConfiguration.themeMainTintColorComplement();
            }

            @Override
            public boolean usePageNumbersAsArticleSections() {
                return mConfiguration.usePageNumbersAsArticleSections();
            }

            @Override
            public boolean isArticlesSharingEnabled() {
                return mConfiguration.readerEnableSharing();
            }

            @Override
            public boolean areSectionsEnabled() {
                return mConfiguration.readerSectionsEnabled();
            }

            @Override
            public boolean isDoublePage() {
                return mConfiguration.isReaderDoublePageMode();
            }

            @Override
            public void shareArticleContent(@NonNull final PdfReader.Article article, @NonNull final Activity activity) {
                // Stays empty when the release has no parent issue, and the chooser below still
                // opens with empty text.
                String shareContent = "";

                if (issueRelease.getParentIssue() != null) {
                    // The link form is header text, base URL, then the parent issue mid and the
                    // article mid. For example, base B, issue I1, article A9 and an empty header
                    // give B/share/article/I1/A9. The null locale applies no localization to the
                    // formatting.
                    if (mConfiguration.sharingKioskBaseURL() != null) {
                        // If a base url is provided, share a link to the article.
                        shareContent = String.format((java.util.Locale) null, "%s%s/share/article/%s/%s",
                                mConfiguration.sharingHeaderText(issue, article), mConfiguration.sharingKioskBaseURL(),
                                issueRelease.getParentIssue().getMid(), article.mid);
                    } else {
                        // Else, use the article content.
                        String fullText = article.getContent();
                        // Strips the head element before HTML parsing. Example: for
                        // <html><head>x</head><body>Hi</body>, startHead is 6 and endHead is 13
                        // plus 7, i.e. 20; since 20 exceeds 12, the text becomes
                        // <html><body>Hi</body>. Without </head>, indexOf gives -1 and endHead
                        // becomes 6; the test 6 > startHead + 6 then fails, and the full text is
                        // kept.
                        int startHead = fullText.indexOf("<head>");
                        int endHead = fullText.indexOf("</head>") + "</head>".length();
                        String clearText = (startHead >= 0 && endHead > startHead + "<head>".length())
                                ? String.format((java.util.Locale) null, "%s%s", fullText.substring(0, startHead), fullText.substring(endHead))
                                : fullText;
                        // Html.fromHtml with a flags argument exists from API 24; older versions
                        // use the single-argument form.
                        Spanned spanned = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) ? Html.fromHtml(clearText, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(clearText);
                        // The shared body is the header, then the intro, then the plain text cut
                        // to sharingMaxTextCharacter by Utils.ellipsizeTextIfNeeded.
                        shareContent = String.format((java.util.Locale) null, "%s%s%s", mConfiguration.sharingHeaderText(issue, article),
                                mConfiguration.sharingIntroText(activity), Utils.ellipsizeTextIfNeeded(spanned, mConfiguration.sharingMaxTextCharacter()));
                    }
                }

                ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity).setText(shareContent).setSubject(mConfiguration.sharingSubject(issue, article));

                // message/rfc822 limits the chooser to email-capable apps; otherwise any
                // plain-text target is offered.
                if (mConfiguration.sharingOnlyEmail()) {
                    intentBuilder.setType("message/rfc822");
                } else {
                    intentBuilder.setType("text/plain");
                }

                intentBuilder.startChooser();

                Log.i(KSRootActivity.getTag(), String.format((java.util.Locale) null, "Share article content with extra text : %s", shareContent));
            }

        };

        // A current reader that exists but is closed is reused through reset(); either way the
        // reader opens at the request's start page and target article.
        String issueMid = issue.getMid();
        // The start page comes from the request or the last saved position; see getReaderStartPage
        // for the cases that give -1.
        int startPage = getReaderStartPage(issueMid, requestContext);
        if (pdfReader != null) {
            // A reused reader gets this activity as its context, while a new one is built with the
            // application context.
            pdfReader.reset(KSRootActivity.this, configuration, issueRelease.getContentPath(), requestContext.getReaderTargetArticleMid(), startPage);
        } else {
            pdfReader = new PdfReader(getApplicationContext(), issueRelease.getContentPath(), requestContext.getReaderTargetArticleMid(), startPage, configuration);
        }
        // Without an issue mid there is no key to save pages under, so no page listener is set and
        // the next opening cannot resume.
        if (issueMid != null) {
            pdfReader.setPageListener(new PageListener() {
                @Override
                public void onPdfReaderSwipePage(int position) {
                    // Saves the swiped page per issue mid in prefs_reader_pages;
                    // getReaderStartPage reads the same file and key to resume there.
                    SharedPreferences.Editor preferences = getSharedPreferences("prefs_reader_pages", MODE_PRIVATE).edit();
                    preferences.putInt(issueMid, position);
                    preferences.apply();
                }
            });
        }
        pdfReader.setReaderListener(new PdfReader.Listener() {
            @Override
            public void onPdfLoadingError(Exception exception) {
                // Loading errors only show a toast here, and finishing reading needs no action.
                Toast.makeText(KSRootActivity.this, R.string.pdf_error_loading, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinishReading(PdfReader pdfReader) {
            }
        });

        // Routes page moves and article, link, video, slideshow and HTML5 openings to this class's
        // StatsListener methods, which turn them into READER_ events.
        pdfReader.setStatsListener(this);
        // The reader activity is started from this activity; onActivityResult marks
        // readerJustFinished when a result with PdfReader.REQUEST_CODE arrives.
        pdfReader.startReaderActivity(this);


        // Emits an event.
        Map<String, Object> eventData = new HashMap<>(1);
        eventData.put("release", issueRelease);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_PRESENT_READER, eventData));
    }

    /**
     * Mirrors the start and failure callbacks: it emits one finish event for the issue or, when no
     * issue id is set, for the term.
     */
    @Override
    public void contextDidFinishPurchasingProduct(@NonNull KCPurchaseProductOperation kcPurchaseProductOperation, int i, @NonNull RequestContext requestContext) {
        if (kcPurchaseProductOperation.getIssueObjectId() != null) {
            KCIssue issue = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", kcPurchaseProductOperation.getIssueObjectId()).findFirst();

            Map<String, Object> eventData = new HashMap<>(1);
            eventData.put("issue", issue);
            mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_FINISH_PURCHASE_ISSUE, eventData));
        } else if (kcPurchaseProductOperation.getTermObjectId() != null) {
            KCTerm term = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCTerm.class).equalTo("objectId", kcPurchaseProductOperation.getTermObjectId()).findFirst();

            Map<String, Object> eventData = new HashMap<>(1);
            eventData.put("term", term);
            mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_FINISH_PURCHASE_TERM, eventData));
        }
    }

    @Override
    public void contextDidFinishUpdatingDeviceIdFromGoogleAccount(@NonNull KCUpdateDeviceIdFromGoogleAccountOperation kcUpdateDeviceIdFromGoogleAccountOperation) {
        // Takes the account name from the operation's response, or an empty string when there is
        // none. The literal %s in the message is replaced by String.replace, not by format.
        String googleAccount = (kcUpdateDeviceIdFromGoogleAccountOperation.getResponse() != null) ? ((KCUpdateDeviceIdFromGoogleAccountOperation.Response) kcUpdateDeviceIdFromGoogleAccountOperation.getResponse()).accountName : "";
        showMessage(mConfiguration.kioskTitle(this), getString(R.string.ks_purchases_device_google_account_synchronized).replace("%s", googleAccount));
    }

    @Override
    public void contextDidFinishUsingConsumable(@NonNull KCUseConsumableOperation kcUseConsumableOperation, @Nullable KCConsumable kcConsumable, @Nullable KCIssue kcIssue) {
        Log.i(logTag, "finish: KCUseConsumableOperation");

        // After a consumable is used, reports the unused consumable that expires first. The query
        // sorts all unused consumables by expiresDate, and first(null) gives null on an empty
        // result, in which case no toast is shown.
        Realm realm = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance();
        KCMember member = KCMember.getMainAuthenticatedMember();
        // The member's automatically renewing sale, if any, supplies the expiry date for the
        // no-remaining-credits message; without a member or a sale, that date is an empty string.
        KCSale sale = member != null ? realm.where(KCSale.class).equalTo("member.objectId", member.getObjectId()).equalTo("automaticRenew", true).findFirst() : null;
        RealmResults<KCConsumable> consumables = realm.where(KCConsumable.class).equalTo("isUsed", false).findAll().sort("expiresDate");

        KCConsumable earliestExpiringConsumable = consumables.first(null);
        if (earliestExpiringConsumable != null) {
            // With an expiry date, the toast shows 1 credit used and
            // getNumberOfUsableConsumables() minus one as the count left, so 3 gives 2, followed
            // by the earliest expiry date. Without a date it uses the no-remaining-credits text.
            Toast.makeText(
                    this,
                    earliestExpiringConsumable.getExpiresDate() != null ?
                            String.format(getString(R.string.ks_core_consumable_use_finish_toast), 1, KCConsumableUtils.getNumberOfUsableConsumables() - 1,
                                    KSDateFormatter.getInstance().format(earliestExpiringConsumable.getExpiresDate())) :
                            String.format(
                                    getString(R.string.ks_core_consumable_use_finish_no_remaining_credits_toast), 1,
                                    (sale != null && sale.getExpirationDate() != null) ? KSDateFormatter.getInstance().format(sale.getExpirationDate()) : ""
                            ),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void contextDidPauseDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation kcDownloadIssueReleaseOperation, @Nullable KCIssue kcIssue, @Nullable KCIssueRelease kcIssueRelease, @NonNull RequestContext requestContext) {
        // Emits an event.
        Map<String, Object> eventData = new HashMap<>(1);
        eventData.put("release", kcIssueRelease);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_PAUSE_DOWNLOAD, eventData));
    }

    /**
     * Progress updates are not turned into events; only start, pause, finish and failure are.
     */
    @Override
    public void contextDidProgressDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation kcDownloadIssueReleaseOperation, @Nullable KCIssue kcIssue, @Nullable KCIssueRelease kcIssueRelease, long bytesDownloaded, long bytesTotal, @NonNull RequestContext requestContext) {

    }

    @Override
    public void contextWillStartCompilingRights(@NonNull KCCompileRightsOperation kcCompileRightsOperation) {

    }

    /**
     * Emits CORE_START_DOWNLOAD with the release, the request context and isAutoDownload, which is
     * true when the request's trigger source equals 3.
     */
    @Override
    public void contextWillStartDownloadingIssueRelease(@NonNull KCDownloadIssueReleaseOperation kcDownloadIssueReleaseOperation, @Nullable KCIssue kcIssue, @Nullable KCIssueRelease kcIssueRelease, @NonNull RequestContext requestContext) {
        // Emits an event.
        Map<String, Object> eventData = new HashMap<>(3);
        eventData.put("release", kcIssueRelease);
        eventData.put("isAutoDownload", requestContext.getTriggerSource() == 3);
        eventData.put("requestCtx", requestContext);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_START_DOWNLOAD, eventData));
        Log.i(logTag, "start: KCDowloadIssueReleaseOperation");

        // When the AUTO_DOWNLOAD_ADDINS_TITLE setting is on, starting a regular issue also starts
        // its add-ins, each first passed through KSIssue.getMostRelevantAddin. Add-in downloads
        // come back through this method too, but the isAddIn check keeps them from starting
        // further add-ins.
        if (kcIssue != null && !kcIssue.getIsAddIn() && KSSetting.getBoolean(getKCContext(), "AUTO_DOWNLOAD_ADDINS_TITLE", false)) {
            for (KCIssue addIn : KCIssue.getAddIns(kcIssue)) {
                KSActionsUtils.downloadIssueIfNeeded(this, KSIssue.getMostRelevantAddin(getKCContext(), addIn), true);
            }
        }
    }

    @Override
    public void contextWillStartFetchingRemoteCategories(@NonNull KCFetchRemoteCategoriesOperation kcFetchRemoteCategoriesOperation) {

    }

    @Override
    public void contextWillStartFetchingRemoteIssuesForVersion(@NonNull KCFetchRemoteIssuesForVersionOperation kcFetchRemoteIssuesForVersionOperation) {
        Log.i(logTag, "start: KCFetchRemoteIssuesForVersionOperation");
    }

    @Override
    public void contextWillStartPreparingForReadingIssueRelease(@NonNull KCPrepareIssueReleaseForReadingOperation kcPrepareIssueReleaseForReadingOperation, @Nullable KCIssue kcIssue, @Nullable KCIssueRelease kcIssueRelease, @NonNull RequestContext requestContext) {

    }

    /**
     * Emits a start-of-purchase event for the issue or, when no issue id is set, for the term,
     * with the request context attached. Nothing is emitted when both ids are null.
     */
    @Override
    public void contextWillStartPurchasingProduct(@NonNull KCPurchaseProductOperation kcPurchaseProductOperation, @NonNull RequestContext requestContext) {
        if (kcPurchaseProductOperation.getIssueObjectId() != null) {
            KCIssue issue = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", kcPurchaseProductOperation.getIssueObjectId()).findFirst();

            Map<String, Object> eventData = new HashMap<>(2);
            eventData.put("issue", issue);
            eventData.put("requestCtx", requestContext);
            mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_START_PURCHASE_ISSUE, eventData));
        } else if (kcPurchaseProductOperation.getTermObjectId() != null) {
            KCTerm term = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCTerm.class).equalTo("objectId", kcPurchaseProductOperation.getTermObjectId()).findFirst();

            Map<String, Object> eventData = new HashMap<>(2);
            eventData.put("term", term);
            eventData.put("requestCtx", requestContext);
            mKSEvents.onNext(new KSEvent(KSEvent.Event.CORE_START_PURCHASE_TERM, eventData));
        }
    }

    @Override
    public void contextWillStartUpdatingDeviceIdFromGoogleAccount(@NonNull KCUpdateDeviceIdFromGoogleAccountOperation kcUpdateDeviceIdFromGoogleAccountOperation) {

    }

    @Override
    public void contextWillStartUsingConsumable(@NonNull KCUseConsumableOperation kcUseConsumableOperation, @Nullable KCConsumable kcConsumable, @Nullable KCIssue issue) {
        Log.i(logTag, "start: KCUseConsumableOperation");
    }

    /**
     * Does nothing when the tutorial is disabled. Otherwise it emits TUTO_OPEN and adds a new
     * tutorial view on top of the drawer layout, replacing the tutorialView reference that
     * hideTutorial and onBackPressed check.
     */
    public void displayTutorial() {
        if (mConfiguration.tutorialEnabled()) {
            // Emits an event.
            mKSEvents.onNext(new KSEvent(KSEvent.Event.TUTO_OPEN, null));

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            tutorialView = new KSTutorialView(this);
            drawer.addView(tutorialView);
        }
    }

    /**
     * See {@link KSConfiguration} class to discover all configuration options you can access from that instance.
     *
     * @return The instance of KSConfiguration utilized in this application.
     */
    @NonNull
    public KSConfiguration getAppConfiguration() {
        return mConfiguration;
    }

    /**
     * Returns the module on screen: the container's fragment when the back stack has entries,
     * otherwise the fragment registered under ROOT_FRAGMENT_TAG. It returns null when nothing
     * matches or the fragment is not a KSModuleInterface, and pushFragment relies on that null to
     * make the next fragment root.
     */
    @Nullable
    public KSModuleInterface getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            // The top back stack entry's fragment is the one in the container showFragment fills.
            // Fragments that are not KSModuleInterface give null.
            Fragment f = fm.findFragmentById(R.id.app_main_container);
            return (f instanceof KSModuleInterface) ? ((KSModuleInterface) f) : null;
        } else {
            Fragment f = fm.findFragmentByTag("ROOT_FRAGMENT_TAG");

            if (f != null && f instanceof KSModuleInterface) {
                return (KSModuleInterface) f;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the KC instance.
     *
     * @return The KC instance.
     */
    @NonNull
    public KC getKC() {
        // The application must be a KSApplication, since it is cast without a check.
        KSApplication application = (KSApplication) getApplication();
        return application.getKC();
    }

    /**
     * Get direct reference to the KCContext instance.
     *
     * @return KCContext instance.
     */
    @NonNull
    public KCContext getKCContext() {
        return getKC().context();
    }

    @NonNull
    public PublishSubject<KSEvent> getKSEvents() {
        return mKSEvents;
    }

    @Nullable
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The goTo methods below are the presenter's navigation targets; root says whether the screen
     * replaces the whole stack or is pushed onto it.
     */
    @Override
    public void goToAbout(boolean root) {
        showFragment(new KSAboutFragment(), root, null);
    }

    @Override
    public void goToArticle(boolean root, @NotNull String articleId) {
        // ArticleFragment and ArticleLoaderFragment share this tag, so opening an article pops an
        // earlier article entry of either kind instead of stacking another one.
        String tag = ArticleFragment.class.getSimpleName();
        ArticleFragment fragment = ArticleFragment.Companion.newInstance(articleId);
        fragment.triggerLigatus();
        showFragment(fragment, root, tag);
    }

    @Override
    public void goToArticleWithLoading(boolean root, @NotNull String articleId) {
        String tag = ArticleFragment.class.getSimpleName();
        Fragment fragment = ArticleLoaderFragment.Companion.newInstance(articleId);
        showFragment(fragment, root, tag);
    }

    @Override
    public void goToConsent(boolean root) {
        showFragment(new GDPRSettingFragment(), root, null);
    }

    /**
     * The debug screen is a separate activity, so root has no effect here.
     */
    @Override
    public void goToDebug(boolean root) {
        startActivity(new Intent(this, KCDebugActivity.class));
    }

    @Override
    public void goToFeeds(boolean root) {
        showFragment(new KSFeedPagerFragment(), root, null);
    }

    @Override
    public void goToKiosk(boolean root) {
        showFragment(new KSKioskFragment(), root, null);
    }

    @Override
    public void goToLibrary(boolean root) {
        showFragment(new KSLibraryFragment(), root, null);
    }

    @Override
    public void goToLogin(boolean root) {
        // Login is shown through Utils.displayAccountModule, which receives root as given.
        Utils.displayAccountModule(this, root);
    }

    @Override
    public void goToNews(boolean root) {
        showFragment(new KSNewsFragment(), root, null);
    }

    @Override
    public void goToOffers(boolean root) {
        showFragment(new KsOffersFragment(), root, null);
    }

    @Override
    public void goToSettings(boolean root) {
        showFragment(new KSSettingsFragment(), root, null);
    }

    /**
     * The tutorial is an overlay, not a fragment, so root is ignored.
     */
    @Override
    public void goToTutorial(boolean root) {
        displayTutorial();
    }

    /**
     * Removes the overlay only when it is attached; the reference itself is kept.
     */
    public void hideTutorial() {
        if (tutorialView != null && tutorialView.getParent() != null) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.removeView(tutorialView);
        }
    }

    /**
     * An empty list hides the bar. Items are appended in list order without clearing the existing
     * menu.
     */
    @Override
    public void initBottomMenu(List<HomeMenuItemModel> menuItems) {
        if (menuItems.isEmpty()) {
            bottomNavigationView.setVisibility(View.GONE);
        } else {
            bottomNavigationView.setVisibility(View.VISIBLE);
            for (HomeMenuItemModel menuItemModel : menuItems) {
                MenuItem menuItem = bottomNavigationView.getMenu().add(menuItemModel.getTitleResId());
                menuItem.setIcon(menuItemModel.getIconResId());
                // Each click listener captures its own model, so the handler needs no lookup by
                // menu id.
                menuItem.setOnMenuItemClickListener(item -> onBottomMenuItemClicked(menuItemModel, item));
            }
        }
    }

    /**
     * Separators are not added as items; each one raises the group id, so dividers appear between
     * groups. Example: [Kiosk, Library, SEPARATOR, Settings] puts Kiosk and Library in group 0 and
     * Settings in group 1.
     */
    @Override
    public void initDrawerMenu(List<HomeMenuItemModel> menuItems) {
        Menu menu = ((NavigationView) findViewById(R.id.nav_view_left)).getMenu();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        MenuCompat.setGroupDividerEnabled(menu, true);
        // Each separator starts a new menu group.
        int groupId = 0;
        for (HomeMenuItemModel menuItemModel : menuItems) {
            if (menuItemModel.getType() == KSMenuTypeItem.SEPARATOR) {
                groupId++;
                continue;
            }
            MenuItem menuItem = menu.add(groupId, 0, 0, menuItemModel.getTitleResId());
            menuItem.setIcon(menuItemModel.getIconResId());
            menuItem.setOnMenuItemClickListener(item -> onDrawerMenuItemClicked(menuItemModel, drawer, item));
        }
    }

    public boolean isForeground() {
        return this.foreground;
    }

    public boolean isReaderActivityJustFinished() {
        return this.readerJustFinished;
    }

    /**
     * Hides the bottom bar and keeps the drawer closed; unlockNavigationDrawer undoes both.
     */
    public void lockNavigationDrawer() {
        bottomNavigationView.setVisibility(View.GONE);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Listeners must not add or remove themselves during the callback, since the set is being
     * iterated.
     */
    public void notifyMarketingViewChange() {
        for (KSOnMarketingViewChangeListener listener : marketingViewChangeListeners) {
            listener.onMarketingViewChange();
        }
    }

    /**
     * The KC context gets every result first, then the default handling runs; the reader's request
     * code then marks readerJustFinished.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        KC kc = getKC();
        kc.context().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PdfReader.REQUEST_CODE) {
            this.readerJustFinished = true;
        }
    }

    /**
     * Reapplies the language on each back press. An open drawer closes first, then a visible
     * tutorial hides, and only then do the back stack or the exit dialog act; APP_ON_BACK_PRESSED
     * is emitted in every case.
     */
    @Override
    public void onBackPressed() {
        Utils.setLanguage(getBaseContext(), mConfiguration.supportedLanguages());
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (tutorialView != null && tutorialView.getParent() != null) {
            hideTutorial();
        } else {
            if (!showExitDialogIfNoBackStack()) {
                super.onBackPressed();
            }
            getCurrentFragment();
            // The bottom bar is shown again after back navigation, and the logo returns once the
            // stack is empty.
            bottomNavigationView.setVisibility(View.VISIBLE);
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() < 1) {
                this.setToolbarLogo();
            }
        }

        mKSEvents.onNext(new KSEvent(KSEvent.Event.APP_ON_BACK_PRESSED, null));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must see configuration changes to keep its indicator in step.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The KC context gets its purchase backend, activity getter, configuration and listener before
     * the UI and presenter are built. APP_CREATE is emitted only after the observers subscribe,
     * because a PublishSubject delivers nothing that was emitted before subscription.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so onRequestChangeListener runs only while
        // this activity exists.
        RemoteV4Repository.INSTANCE.getListeners().add(this);
        Utils.setLanguage(getBaseContext(), mConfiguration.supportedLanguages());

        KC kc = getKC();
        KCContext context = kc.context();
        // The configuration gets its context only now, because it was created during field
        // initialization, before the activity had one.
        mConfiguration.setContext(getApplicationContext());

        String licenseKey = mConfiguration.licensePublicKey();
        // Purchases need a non-empty license key; with a null or empty key the backend stays unset
        // and only an error is logged.
        if (licenseKey != null && licenseKey.length() > 0) {
            KCGooglePlayPurchaseBackend purchaseBackend = new KCGooglePlayPurchaseBackend(context, this, licenseKey);
            context.setPurchaseBackend(purchaseBackend);
        } else {
            Log.e(logTag, "Application license public key is missing. Can't initialize purchase backend.");
        }

        {
            // The KC context asks this getter for its current activity, which here is always this
            // root activity.
            context.setCurrentActivityGetter(new KCContext.CurrentActivityGetter() {
                @Nullable
                @Override
                public Activity getCurrentActivity() {
                    return KSRootActivity.this;
                }
            });
        }

        {
            // Builds the KC configuration from the app configuration and shared preferences,
            // together with this activity's carousel URL set.
            KCUtils.loadConfig(context, KCUtils.
                    fromKSConfigAndSp(context,
                            getApplicationContext(),
                            mConfiguration).
                    withCarouselSourceUrls(this.carouselSourceUrls)
            );
        }

        // Attach the KC context to this RootActivity and listen to its events (detached when activity is destroyed).
        context.onRootActivityCreate(this);
        context.addListener(this);

        // KSEvents.
        if (savedInstanceState == null) {

            // This block runs only on first creation, not when the activity is recreated from
            // saved state, so these URLs and the observers below are set up only in that case.
            if (mConfiguration.marketingCarouselViewSourceUrlForCatalog() != null) {
                this.carouselSourceUrls.add(mConfiguration.marketingCarouselViewSourceUrlForCatalog());
            }

            // A null category asks the configuration for the default category carousel URL.
            if (mConfiguration.marketingCarouselViewSourceUrlForCategory(null) != null) {
                this.carouselSourceUrls.add(mConfiguration.marketingCarouselViewSourceUrlForCategory(null));
            }

            if (mConfiguration.memberWebAuthUrl() != null) {
                // The web auth observer is subscribed only when a member web auth URL is
                // configured; the five observers below always subscribe.
                mKSEvents.subscribe(new KSWebAuthObserver(this));
            }
            mKSEvents.subscribe(new KSDebugObserver());
            mKSEvents.subscribe(new KSMediametrieObserver(this));
            mKSEvents.subscribe(new KSOJDObserver(this));
            mKSEvents.subscribe(new KSStatsObserver(this));
            mKSEvents.subscribe(new KSTutorialObserver(this));

            if (mConfiguration.enableAnalytics()) {
                // The tagging plan observer is optional even with analytics enabled; null means no
                // extra subscriber.
                Observer<KSEvent> analyticsObs = mConfiguration.analyticsTaggingPlan(this);
                if (analyticsObs != null) {
                    mKSEvents.subscribe(analyticsObs);
                }
            }
        }

        // UI.
        {
            setContentView(R.layout.activity_kiosk);

            getWindow().setStatusBarColor(mConfiguration.themeStatusBarColor(getApplicationContext()));

            bottomNavigationView = findViewById(R.id.home_bottom_navigation_menu);

            toolbar = findViewById(R.id.toolbar);

            // The toolbar becomes the support action bar only when present. The code below uses
            // getSupportActionBar and toolbar without further checks, so the layout must provide a
            // toolbar.
            if (toolbar != null) {
                toolbar.setBackgroundColor(mConfiguration.navigationTintColor(getApplicationContext()));
                toolbar.setTitleTextColor(mConfiguration.navigationTintColorComplement());
                setSupportActionBar(toolbar);
            }

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            AppBarLayout appbar = findViewById(R.id.appbar_layout);
            appbar.setElevation(0f);

            // If search availability option is true.
            if (mConfiguration.searchTitleEnabled() || mConfiguration.searchArticleEnabled()) {
                // An image button styled like the toolbar's navigation button, tinted with the
                // navigation complement color and placed at the end of the toolbar. Tapping it
                // pushes KSSearchFragment through pushFragment, so the search screen becomes root
                // only when no module is on screen.
                searchButton = new AppCompatImageButton(getApplicationContext(), null, R.attr.toolbarNavigationButtonStyle);
                searchButton.setImageResource(R.drawable.ic_search_white);
                searchButton.setColorFilter(mConfiguration.navigationTintColorComplement(), PorterDuff.Mode.SRC_IN);
                searchButton.setPadding(0, 0, (int) getResources().getDimension(R.dimen.search_button_padding_right), 0);
                toolbar.addView(searchButton, new Toolbar.LayoutParams(Gravity.END));
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pushFragment(new KSSearchFragment());
                    }
                });
            }

            drawerLayout = findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                // The toggle turns the home button into the drawer opener and animates it as the
                // drawer moves.
                this.drawerToggle = new ActionBarDrawerToggle(
                        this,
                        drawerLayout,
                        R.string.ks_navigation_drawer_open,
                        R.string.ks_navigation_drawer_close
                );
                drawerLayout.addDrawerListener(this.drawerToggle);

                // Closing or opening the drawer hides the keyboard; opening also emits
                // KIOSK_OPEN_DRAWER.
                drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerClosed(@NonNull View drawerView) {
                        closeKeyboard(drawerView);
                    }

                    @Override
                    public void onDrawerOpened(@NonNull View drawerView) {
                        closeKeyboard(drawerView);
                        KSEvent trackEvent = new KSEvent(KSEvent.Event.KIOSK_OPEN_DRAWER, null);
                        mKSEvents.onNext(trackEvent);
                    }

                    @Override
                    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                });
                // Syncs the indicator with the drawer's current state, then sets a back arrow,
                // tinted like the toolbar, for when the drawer indicator is disabled.
                drawerToggle.syncState();
                Drawable drawableArrowBack = Utils.getDrawable(this, R.drawable.ic_arrow_back, mConfiguration.navigationTintColorComplement());
                drawerToggle.setHomeAsUpIndicator(drawableArrowBack);
            }

            Drawable navigationDrawableButton = toolbar.getNavigationIcon();
            if (navigationDrawableButton != null) {
                // Tints the toolbar's navigation icon to match the title color; setAlpha(255)
                // makes it fully opaque.
                navigationDrawableButton.setColorFilter(mConfiguration.navigationTintColorComplement(), PorterDuff.Mode.SRC_IN);
                navigationDrawableButton.setAlpha(255);
            }

            @SuppressLint("ResourceType") NavigationView navView = findViewById(R.id.nav_view_left);
            // A single enabled state mapped to the configured menu text color, so drawer items use
            // that color.
            int[][] states = {new int[]{android.R.attr.state_enabled}};
            int[] colors = new int[]{mConfiguration.menuItemTextColor()};
            ColorStateList navigationViewColorStateList = new ColorStateList(states, colors);
            navView.setItemTextColor(navigationViewColorStateList);

            // Enables the drawer indicator only when the back stack is empty, so root screens show
            // the drawer button and pushed screens show the back arrow set above.
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    final int backEntryCount = getSupportFragmentManager().getBackStackEntryCount();
                    getDrawerToggle(KSRootActivity.this).setDrawerIndicatorEnabled(backEntryCount == 0);
                }
            });

        }

        // Must be set before trackingManager.onCreate below and before onStart, which forwards to
        // it.
        trackingManager = ((KSApplication) getApplication()).mDependencies.getTrackingManager();

        HomeMenuInteractor menuInteractor = new HomeMenuInteractor(mConfiguration);
        HomeUserInteractor userInteractor = new HomeUserInteractor(mConfiguration, getApplicationContext(), context);
        HomeDebugInteractor debugInteractor = new HomeDebugInteractor(context);
        HomeLegalRouter legalRouter = new HomeLegalRouter(this, mConfiguration.getLegalConfiguration());
        // The activity serves as both the view and the navigation side of the home contract, so
        // the presenter's goTo calls land in this class.
        presenter = new HomePresenter(this, menuInteractor, userInteractor, debugInteractor, this, legalRouter);
        presenter.onViewCreated();

        // When login is forced and no member is authenticated, the login screen becomes root, and
        // no deep link in the launch intent is processed.
        if (mConfiguration.memberForceLogin() && KCMember.getMainAuthenticatedMember() == null) {
            goToLogin(true);
        } else {
            checkDeepLink(getIntent());
        }

        // The tracking manager receives the KSEvent stream as plain objects through asObject.
        trackingManager.onCreate(this, this.getKSEvents().map(KSRootActivity::asObject));

        // Emits an event.
        mKSEvents.onNext(new KSEvent(KSEvent.Event.APP_CREATE, null));

        // Increment launch count.
        incrementLaunchCount();
    }

    /**
     * Undoes onCreate's registrations: the repository listener, the refresh repository started in
     * onResume, tracking, and the KC context listener and root activity. Completing mKSEvents ends
     * every observer's subscription, and later onNext calls deliver nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        RemoteV4Repository.INSTANCE.getListeners().remove(this);
        if (getApplicationContext() instanceof KSApplication) {
            KSApplication application = (KSApplication) getApplicationContext();
            application.getDependencies().getRefreshRepository().stop();
        }

        trackingManager.onDestroy(this);

        KC kc = getKC();
        kc.context().removeListener(this);
        kc.context().onRootActivityDestroy();

        mKSEvents.onComplete();
        drawerToggle = null;
        presenter.onViewDestroyed();
    }

    @Override
    public void onDisplayFeedAsked(@NotNull String feedId) {
        presenter.onDisplayFeedAsked(feedId);
    }

    @Override
    public void onDisplayMenuAsked(@NotNull KSMenuTypeItem menuType) {
        presenter.onNavigationMenuAsked(menuType);
    }

    @Override
    public void onDisplayNewsAsked() {
        presenter.onDisplayNewsAsked();
    }

    /**
     * Each reader stats callback maps the reader's content path back to its release and emits one
     * READER_ event with one extra field.
     */
    @Override
    public void onMoveToPageNumber(@NonNull PdfReader reader, int pageNumber) {
        Log.i(logTag, "READER_MOVE_TO_PAGE");
        Map<String, Object> readerEvent = new HashMap<>(2);
        readerEvent.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
        readerEvent.put("page", pageNumber);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.READER_MOVE_TO_PAGE, readerEvent));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running activity go through the same deep link checks as the
        // launch intent.
        trackingManager.onNewIntent(this, intent);
        checkDeepLink(intent);
    }

    @Override
    public void onOpenArticle(@NonNull PdfReader reader, Map<String, Object> articleInfo) {
        Log.i(logTag, "READER_OPEN_ARTICLE");
        Map<String, Object> readerEvent = new HashMap<>(2);
        readerEvent.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
        readerEvent.put("article", articleInfo);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.READER_OPEN_ARTICLE, readerEvent));
    }

    @Override
    public void onOpenHtml5BoxWithResourceName(@NonNull PdfReader reader, String zipName) {
        Log.i(logTag, "READER_OPEN_HTML5");
        Map<String, Object> readerEvent = new HashMap<>(2);
        readerEvent.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
        readerEvent.put("zipName", zipName);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.READER_OPEN_HTML5, readerEvent));
    }

    @Override
    public void onOpenLinkBoxWithContentUrl(@NonNull PdfReader reader, String url) {
        Log.i(logTag, "READER_OPEN_LINK");
        Map<String, Object> readerEvent = new HashMap<>(2);
        readerEvent.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
        readerEvent.put("link", url);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.READER_OPEN_LINK, readerEvent));
    }

    @Override
    public void onOpenSlideshowBoxWithResourceName(@NonNull PdfReader reader, String resourceName) {
        Log.i(logTag, "READER_OPEN_SLIDESHOW");
        Map<String, Object> readerEvent = new HashMap<>(2);
        readerEvent.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
        readerEvent.put("slideshow", resourceName);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.READER_OPEN_SLIDESHOW, readerEvent));
    }

    @Override
    public void onOpenVideoBoxWithContentUrl(@NonNull PdfReader reader, String url) {
        Log.i(logTag, "READER_OPEN_VIDEO");
        Map<String, Object> readerEvent = new HashMap<>(2);
        readerEvent.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
        readerEvent.put("video", url);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.READER_OPEN_VIDEO, readerEvent));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle the home button; everything else, or
        // every item when no toggle exists, goes to the default handling.
        if (drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        trackingManager.onPause(this);
        // Emits an event.
        this.foreground = false;
        mKSEvents.onNext(new KSEvent(KSEvent.Event.APP_PAUSE, null));
        presenter.onViewPaused();
    }

    @Override
    public void onRequestChangeListener(@NotNull KCOperation operation, @NotNull KcOperationStatus status, @Nullable NetworkResponseV4<?> response, @Nullable Throwable throwable) {
        // After compiled rights are retrieved successfully, auto download runs unless the kiosk
        // uses raw rights.
        if (operation == KCOperation.RETRIEVE_COMPILED_RIGHTS && status == KcOperationStatus.SUCCEEDED && !mConfiguration.kioskEnableRawRights()) {
            autoDownloadLastIssues();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        KC kc = getKC();
        // The KC context sees permission results before the default handling.
        kc.context().onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        KSApplication application = (KSApplication) getApplicationContext();
        // Started here and stopped in onDestroy; the cast assumes the application is a
        // KSApplication.
        application.mDependencies.getRefreshRepository().start();

        trackingManager.onResume(this);
        // Emits an event.
        this.foreground = true;
        // The first-launch flag defaults to true, so APP_FIRST_START fires on the first resume
        // after install, and the flag is then stored as false.
        boolean isFirstStart = KSSetting.getBoolean(this.getKCContext(), "IS_FIRST_LAUNCH", true);
        if (isFirstStart) {
            mKSEvents.onNext(new KSEvent(KSEvent.Event.APP_FIRST_START, null));
            KSSetting.setBoolean(this, "IS_FIRST_LAUNCH", false);
        }
        mKSEvents.onNext(new KSEvent(KSEvent.Event.APP_RESUME, null));
        // Cleared after APP_RESUME is emitted, so observers of that event can still see that the
        // reader has just closed.
        this.readerJustFinished = false;
        presenter.onViewResumed();
    }

    @Override
    public void onStart() {
        super.onStart();
        trackingManager.onStart(this);

        // The connectivity check only warns; startup continues offline.
        if (!Utils.isConnected(this)) {
            Toast.makeText(this, getString(R.string.ks_core_popup_no_network_connection_text), Toast.LENGTH_LONG).show();
        }

        // KSEvents.
        {
            // Emits an event.
            mKSEvents.onNext(new KSEvent(KSEvent.Event.APP_START, null));
        }

        presenter.onViewStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        trackingManager.onStop(this);
        // Pending image loads are cancelled once the activity is no longer visible.
        GlideUtils.cancelAllRequest();

        // KSEvents.
        {
            // Emits an event.
            mKSEvents.onNext(new KSEvent(KSEvent.Event.APP_STOP, null));
        }

        presenter.onViewStopped();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves exactly like the system Back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onSwipeArticle(PdfReader reader, Map<String, Object> articleInfo) {
        Log.i(logTag, "READER_SWIPE_ARTICLE");
        Map<String, Object> readerEvent = new HashMap<>(2);
        readerEvent.put("release", KCIssueRelease.getRelaseFromContentPath(reader.getContentPath()));
        readerEvent.put("article", articleInfo);
        mKSEvents.onNext(new KSEvent(KSEvent.Event.READER_SWIPE_ARTICLE, readerEvent));
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Lets Glide release cached images in line with the system's memory level.
        Glide.get(this).trimMemory(level);
    }

    /**
     * Called from the field initializer of mConfiguration, which runs during construction, before
     * subclass field initializers and before the activity has a context. Implementations must not
     * rely on either; setContext gives the configuration a context later, in onCreate.
     */
    @NonNull
    public abstract KSConfiguration createAppConfiguration();


    /**
     * Chooses where the reader opens. An explicit target page wins, a target article gives -1 and
     * a null issue mid gives -1; otherwise it returns the page saved for that issue in
     * prefs_reader_pages, or -1 if none is saved. Example: target page -1, no article and saved
     * page 12 returns 12, while target page 5 returns 5 whatever page is saved.
     */
    public final int getReaderStartPage(String issueMid, RequestContext requestContext) {
        if (requestContext.getReaderTargetPage() != -1) {
            return requestContext.getReaderTargetPage();
        } else if (requestContext.getReaderTargetArticleMid() != null) {
            return -1;
        } else if (issueMid == null) {
            return -1;
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences("prefs_reader_pages", MODE_PRIVATE);
            return sharedPreferences.getInt(issueMid, -1);
        }

    }

    @Override
    public void openApp(boolean root, @NonNull String bundleIdentifierApp) {
        // Opens the installed app. When no launch intent exists, it opens the app's store page
        // with a market URI and, if that cannot be started, with the web store URL.
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(bundleIdentifierApp);
        if (intent != null) {
            startActivity(intent);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + bundleIdentifierApp)));
            } catch (Exception anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + bundleIdentifierApp)));
            }
        }
    }

    @Override
    public void openUrl(boolean root, @NonNull String urlString) {
        // Any app that handles ACTION_VIEW for the URL opens it; root is not used.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
    }

    @Override
    public void openUrlInApp(boolean root, int title, @NonNull String url) {
        // The title resource is resolved to a string before the fragment is created.
        showFragment(
                KSWebViewDialogFragment.newInstance(
                        url,
                        getResources().getString(title)
                ),
                root,
                null
        );
    }

    @Override
    public void goToFeeds(boolean root, String feedMid) {
        showFragment(
                KSFeedPagerFragment.Companion.newInstance(feedMid),
                root,
                null
        );
    }


    public void pushFragment(Fragment fragment) {
        pushFragment(fragment, null);
    }

    /**
     * The new fragment becomes root only when no module is on screen; otherwise it is pushed with
     * the tag.
     */
    public void pushFragment(Fragment fragment, @Nullable String tag) {
        KSModuleInterface currentFragment = getCurrentFragment();

        boolean rootFragment = currentFragment == null;
        showFragment(fragment, rootFragment, tag);
    }

    public void pushFragmentToBackStack(Fragment fragment) {
        // Always pushes, even when nothing is on screen.
        showFragment(fragment, false, null);
    }

    /**
     * Remove a OnMarketingViewChangeListener.
     *
     * @param listener The listener to remove
     */
    public void removeOnMarketingViewChangeListener(@NonNull KSOnMarketingViewChangeListener listener) {
        this.marketingViewChangeListeners.remove(listener);
    }

    @Override
    public void selectBottomMenuItem(int index) {
        // Out-of-range indexes, including any index while the menu is empty, are ignored.
        if (index >= 0 && index < bottomNavigationView.getMenu().size()) {
            bottomNavigationView.getMenu().getItem(index).setChecked(true);
        }
    }

    public void setDefaultModuleAsRootFragment() {
        // The default module is chosen by the presenter, not here.
        presenter.onDisplayHomeAsked();
    }


    public void setMenuItemReviewVisible(boolean visible) {
        if (reviewMenuItem != null) {
            reviewMenuItem.setVisible(visible);
        }
    }

    public void setRootFragment(Fragment fragment) {
        showFragment(fragment, true, null);
    }

    /**
     * Set the toolbar logo
     */
    public void setToolbarLogo() {
        // Scales the logo to the logo_height dimension, keeping its aspect ratio. Example: a 200
        // by 100 bitmap with a 48 px height gives a factor of 0.48 and a 96 by 48 icon. The
        // drawable must be a BitmapDrawable, since it is cast, and the title text is hidden while
        // the logo shows.
        Drawable logoDrawable = mConfiguration.appLogoImage(this);
        if (getSupportActionBar() != null && logoDrawable != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            Bitmap logo = ((BitmapDrawable) logoDrawable).getBitmap();

            final int maxHeight = getResources().getDimensionPixelOffset(R.dimen.logo_height);
            final float defaultRatio = 1f;
            final float desiredHeightRatio = maxHeight * 1f / logo.getHeight();
            final float scaleLogoFactor = defaultRatio * desiredHeightRatio;
            final float desiredLogoWidth = scaleLogoFactor * logo.getWidth();

            Bitmap resizedLogo = Bitmap.createScaledBitmap(logo, (int) desiredLogoWidth, maxHeight, true);
            BitmapDrawable logoResized = new BitmapDrawable(getResources(), resizedLogo);
            getSupportActionBar().setIcon(logoResized);
        }
    }

    /**
     * Set the toolbar title from the module title
     */
    public void setToolbarTitle() {
        // Undoes setToolbarLogo: shows the title text and removes the icon.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setIcon(0);
        }
    }

    @Override
    public void share(@NonNull String text) {
        ShareCompat.IntentBuilder
                .from(this)
                .setType("text/plain")
                .setText(text)
                .startChooser();
    }

    /**
     * Base of all the showMessage overloads. The negative button is added only with a non-null
     * listener, and the positive button is recolored after show, because AlertDialog creates its
     * buttons only when it is shown.
     */
    public void showMessage(String title, String message, String btnPositive, final DialogInterface.OnClickListener listener, String btnNegative, final DialogInterface.OnClickListener listenerNegative) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnPositive, listener);
        if (listenerNegative != null) {
            alert.setNegativeButton(btnNegative, listenerNegative);
        }
        AlertDialog dialog = alert.show();
        Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        int themeMainTextColor = mConfiguration.themeMainTextColor();
        positiveBtn.setTextColor(themeMainTextColor);
    }

    /**
     * Sync Carousel Source Urls With Database.
     */
    public void syncCarouselSourceUrlsWithDbData() {
        // Adds each category carousel URL that is not yet known. Only when at least one is new are
        // all pending KC operations cancelled and, when online, carousels invalidated and
        // refetched. Example: with known URLs {A} and categories giving A, B and null, B is added
        // and a refresh starts; a second call finds nothing new and does nothing.
        boolean shouldRefreshData = false;

        Realm realm = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance();
        RealmResults<KCCategory> kcCategories = realm.where(KCCategory.class).findAll();
        for (KCCategory category : kcCategories) {
            String carouselSourceUrl = mConfiguration.marketingCarouselViewSourceUrlForCategory(category);
            if (carouselSourceUrl != null && !carouselSourceUrls.contains(carouselSourceUrl)) {
                shouldRefreshData = true;
                carouselSourceUrls.add(carouselSourceUrl);
            }
        }
        if (shouldRefreshData) {

            // Cancel pending operations.
            for (KCBaseOperation pendingOperation : KCBaseOperation.getPendingOperations()) {
                pendingOperation.cancel();
            }

            // Refresh the carousels from the server.
            if (Utils.isConnected(this)) {
                KCContext kcContext = getKCContext();
                kcContext.invalidateCarousels();
                kcContext.refreshInvalidatedContents();
            }
        }
    }

    public final void autoDownloadLastIssues() {
        // For each title picked for auto download, downloads its last issue when needed. With lazy
        // loading, titles without a user version are skipped, as are titles whose last fetch is
        // older than twice kioskAutoRefreshTimeInterval. For example, with an interval of 600000
        // and 1500000 between now and the last fetch time, 1500000 exceeds 1200000, so the title
        // is skipped and 1500s is logged.
        for (KCTitle title : KcTitleManager.INSTANCE.getTitlesForAutoDownload(getKCContext(), mConfiguration.settingsShowAutoDownloadLastIssueTitlePicker())) {
            if (mConfiguration.kioskEnableLazyLoading()) {
                KCVersion userVersion = KcVersionManager.INSTANCE.getUserVersion(this, title);
                if (userVersion == null) {
                    Log.e(logTag, "autoDownloadIfNeeded() : Can't check last fetchTime. Skipping...");
                    continue;
                }
                long nowTime = new Date().getTime();
                long lastFetchInterval = nowTime - KCVersion.getLastFetchTime(getKCContext(), userVersion);
                long maxLastFetchInterval = nowTime - KCVersion.getLastFetchTime(getKCContext(), userVersion);

                if (maxLastFetchInterval > mConfiguration.kioskAutoRefreshTimeInterval() * 2L) {
                    Log.v(logTag, "autoDownloadIfNeeded() : " + userVersion.getName() + "(" + userVersion.getMid() + "). Catalog is expired : " + (lastFetchInterval / 1000L) + "s");
                    continue;
                }
            }
            KCIssue lastIssue = KSIssue.getLastIssue(this, title);
            if (lastIssue != null) {
                KSActionsUtils.downloadIssueIfNeeded(this, lastIssue, true);
            }
        }
    }

    /**
     * Handles a deep link in the intent's data URI; returns false when there is no data or the
     * parser does not handle it.
     */
    public final boolean handleAppDeepLink(@NonNull Intent intent) {
        Uri deeplink = intent.getData();
        return deeplink != null && DeepLinkingUtils.parseDeeplink(KSRootActivity.this, deeplink.toString());
    }

    public void unlockNavigationDrawer() {
        bottomNavigationView.setVisibility(View.VISIBLE);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Applies the same parsing to a deep link passed as the EXTRA_DEEP_LINK string extra; a
     * missing or null extra gives false.
     */
    public final boolean handleDeepLinkExtra(@NonNull Intent intent) {
        if (intent.hasExtra("EXTRA_DEEP_LINK")) {
            String deeplink = intent.getStringExtra("EXTRA_DEEP_LINK");
            return deeplink != null && DeepLinkingUtils.parseDeeplink(KSRootActivity.this, deeplink);
        }
        return false;
    }

    /**
     * Tries the sources in order and stops at the first that handles the intent: Firebase dynamic
     * links, then the data URI, then the extra. The extra is parsed as part of the last condition.
     * Only when that parsing fails does an ACTION_VIEW intent whose shortcut extra is
     * EXTRA_SHORTCUT_MY_EDITIONS make the library the root screen.
     */
    public final void checkDeepLink(@NonNull Intent intent) {
        if (mConfiguration.getFirebaseDLConfiguration().FirebaseDLShouldHandleIntent(this, intent)) {
            Log.d(logTag, "deepLinkCheck: firebase dynamic deeplink");
        } else if (handleAppDeepLink(intent)) {
            Log.d(logTag, "deepLinkCheck: app deeplink");
        } else if (!handleDeepLinkExtra(intent) && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getStringExtra("EXTRA_SHORTCUT_SCREEN") != null
                && intent.getStringExtra("EXTRA_SHORTCUT_SCREEN").equals("EXTRA_SHORTCUT_MY_EDITIONS")) {
            Log.d(logTag, "deepLinkCheck: my edition");
            setRootFragment(KSLibraryFragment.newInstance(0));

        }
    }

    /**
     * Static accessor used by the back stack listener. It returns null before onCreate builds the
     * toggle, when there is no drawer, and after onDestroy.
     */
    public static ActionBarDrawerToggle getDrawerToggle(KSRootActivity rootActivity) {
        return rootActivity.drawerToggle;
    }

    public static String getTag() {
        return logTag;
    }

    /**
     * Target of the method reference in onCreate, widening KSEvent to Object for the tracking
     * manager's stream type.
     */
    public static Object asObject(KSEvent event) throws Exception {
        return event;
    }


    /**
     * Uses the platform OK and Cancel labels; a null negative listener leaves out the Cancel
     * button.
     */
    public void showMessage(String title, String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener listenerNegative) {
        showMessage(title, message, getString(android.R.string.ok), listener, getString(android.R.string.cancel), listenerNegative);
    }

    /**
     * A single OK button that only dismisses the dialog.
     */
    public void showMessage(String title, String message) {
        showMessage(title, message, (dialog, which) -> {
            dialog.dismiss();
        }, null);
    }

    public void showMessage(int titleResId, int messageResId, final DialogInterface.OnClickListener listener) {
        showMessage(getString(titleResId), getString(messageResId), listener, null);
    }

    public void showMessage(int titleResId, int messageResId, int btnPositiveResId, final DialogInterface.OnClickListener listener, int btnNegativeResId, final DialogInterface.OnClickListener listenerNegative) {
        showMessage(getString(titleResId), getString(messageResId), getString(btnPositiveResId), listener, getString(btnNegativeResId), listenerNegative);
    }

    public void showMessage(int titleResId, int messageResId, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener listenerNegative) {
        showMessage(getString(titleResId), getString(messageResId), listener, listenerNegative);
    }

    public void showMessage(int titleResId, int messageResId) {
        showMessage(getString(titleResId), getString(messageResId));
    }


}
