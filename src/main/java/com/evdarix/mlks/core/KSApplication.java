/*
 * Abstract Application base that sets up app-wide services. The subclass supplies a
 * KSConfiguration from the constructor. onCreate then builds a startup KC, the DIModule of
 * dependencies, a notification channel and a launcher shortcut, and finally starts tracking and
 * subscribes to auto-logout and consent changes. The onCreate steps run in a fixed order because
 * the module and its refresh configuration read both mKC and the configuration's Context.
 * Subscriptions are gathered in mDisposables, and consent states reach the tracking manager
 * through three overridable callbacks.
 */
package com.evdarix.mlks.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import app.kc.setup.params.DefaultKCParameter;
import app.kc.setup.params.StartupKCParameter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.evdarix.dependencyinjection.DIModule;
import com.evdarix.dependencyinjection.DIProvider;
import com.evdarix.lib.mlkc.KC;
import com.evdarix.lib.mlkc.config.RefreshConfiguration;
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager;
import com.evdarix.lib.mlkc.model.consents.ConsentsType;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.Constants;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;

public abstract class KSApplication extends Application implements DIProvider {
    public static final String TAG = KSApplication.class.getSimpleName();
    public DIModule mDependencies;
    public final KSConfiguration mConfiguration;

    public CompositeDisposable mDisposables;

    public KSApplication() {
        // createAppConfiguration runs inside this constructor, before the subclass's own field
        // initializers and before any Context is attached, so implementations must not rely on
        // either.
        mConfiguration = createAppConfiguration();
    }

    @Override
    public DIModule getDependencies() {
        return mDependencies;
    }

    public abstract KSConfiguration createAppConfiguration();

    @NonNull
    public KSConfiguration getAppConfiguration() {
        return mConfiguration;
    }

    public static Activity getCurrentActivity() {
        return null;
    }

    public static Activity getTopActivity() {
        return null;
    }

    /**
     * Creates a KC with DefaultKCParameter only if mKC is still null. onCreate assigns a startup
     * KC first, so from then on this returns that instance.
     */
    @NonNull
    public KC getKC() {
        if (mKC == null) {
            mKC = new KC(getApplicationContext(), DefaultKCParameter.INSTANCE);
        }
        return mKC;
    }

    /**
     * Needs mKC and the configuration's Context, since it reads getKC().context() and calls
     * buildRefreshConfiguration; onCreate calls it right after setContext.
     */
    @Override
    @NonNull
    public DIModule initDependenciesModule() {
        return new DIModule(this
                , getKC().context()
                , mConfiguration.getApiConfiguration()
                , mConfiguration.getAuthConfiguration()
                , buildRefreshConfiguration()
        );
    }

    @Nullable
    public KC mKC;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the dependencies are built, so the module uses this startup KC rather than a
        // lazily created default one.
        mKC = new KC(getApplicationContext(), StartupKCParameter.INSTANCE);

        mConfiguration.setContext(this);
        mDependencies = initDependenciesModule();

        // Must exist before manageAutoLogout and manageConsents, which add their subscriptions to
        // it.
        mDisposables = new CompositeDisposable();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Lower Glide's share of the app memory
        Glide.get(getApplicationContext()).setMemoryCategory(MemoryCategory.LOW);

        createDefaultNotificationChannel();

        // ShortcutManager exists only from API 25 (N_MR1); older devices get no shortcut.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                ShortcutInfo.Builder myEditionsShortcutBuilder = new ShortcutInfo.Builder(this, "MY_EDITIONS_SHORTCUT");
                // A VIEW intent on a kioskapp URI whose host is the package name; the extra marks
                // the My Editions screen as the target.
                Intent myEditionsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("kioskapp" + "://" + getPackageName()));
                myEditionsIntent.putExtra(Constants.EXTRA_SHORTCUT_SCREEN, Constants.EXTRA_SHORTCUT_MY_EDITIONS);
                myEditionsShortcutBuilder
                        .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                        .setShortLabel(getString(R.string.home_menu_library))
                        .setIntent(myEditionsIntent);

                // Replaces all dynamic shortcuts with this single one, so repeating it on every
                // launch does not pile up duplicates.
                shortcutManager.setDynamicShortcuts(Collections.singletonList(myEditionsShortcutBuilder.build()));
            }
        }

        // Subclass hook, called after the module exists but before tracking starts and the
        // subscriptions are made.
        addDependencies(mDependencies);

        // Initialized before manageConsents, whose callbacks push consent states into this
        // tracking manager.
        mDependencies.getTrackingManager().init(this);

        manageAutoLogout();
        manageConsents();
    }

    public void addDependencies(@NonNull DIModule dependencies) {
        // override it to add custom dependencies
    }

    /**
     * Acts only from API 26 and only when push notifications are enabled in the configuration. A
     * channel already registered under the id is left as it is, and any exception is logged so
     * startup goes on.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final void createDefaultNotificationChannel() {
        try {
            if (mConfiguration.pushEnableNotifications() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                String channelId = getString(R.string.default_notification_channel_id);
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel == null) {
                    NotificationChannel defaultChannel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(defaultChannel);
                }
            }
        } catch (Exception e) {
            Log.e("app", "Can't create default notification channel", e);
        }
    }

    public void manageAutoLogout() {
        // Subscribed on the io scheduler, with handlers only for completion and error, both of
        // which are just logged; the Disposable is kept in mDisposables.
        Disposable autoLogoutDisposable = mDependencies.getLoginRepository().observeOnAutoLogout()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> Log.d(TAG, "manageAutoLogout: autoLogout: completed (should never happen if the app is alive)"),
                        (throwable) -> Log.e(TAG, "manageAutoLogout: autoLogout: error: " + throwable.getMessage())
                );
        mDisposables.add(autoLogoutDisposable);
    }

    public final void manageConsents() {
        Log.d(TAG, "manageConsents");

        KSConfiguration configuration = getAppConfiguration();
        PreferencesManager preferencesManager = getDependencies().getPreferencesManager();

        // With consents disabled, all three callbacks run once with true. Otherwise each callback
        // observes its own preference key with false as the default, receives every emitted value,
        // and any error is only logged.
        if (!configuration.isConsentEnabled()) {
            Log.d(TAG, "manageConsents: consents are disabled -> every cookies are enabled");
            onAdvertisingConsentsChanged(true);
            onAnalyticsConsentsChanged(true);
            onCrashReportConsentsChanged(true);
        } else {
            Log.d(TAG, "manageConsents: consents are enabled -> user chooses his cookies");
            Disposable adsDisposable = preferencesManager.observe(PreferencesManager.KEY.ADS_ENABLED, false)
                    .subscribe(
                            this::onAdvertisingConsentsChanged,
                            (throwable) -> Log.e(TAG, "manageConsents: advertising: error: " + throwable.getMessage())
                    );
            mDisposables.add(adsDisposable);

            Disposable analyticsDisposable = preferencesManager.observe(PreferencesManager.KEY.ANALYTICS_ENABLED, false)
                    .subscribe(
                            this::onAnalyticsConsentsChanged,
                            (throwable) -> Log.e(TAG, "manageConsents: analytics: error: " + throwable.getMessage())
                    );
            mDisposables.add(analyticsDisposable);

            Disposable crashReportDisposable = preferencesManager.observe(PreferencesManager.KEY.CRASH_REPORT_ENABLED, false)
                    .subscribe(
                            this::onCrashReportConsentsChanged,
                            (throwable) -> Log.e(TAG, "manageConsents: crashReport: error: " + throwable.getMessage())
                    );
            mDisposables.add(crashReportDisposable);
        }
    }

    /**
     * Like the analytics and crash-report callbacks, this logs the state and forwards it to the
     * tracking manager under its ConsentsType; subclasses may override it.
     */
    public void onAdvertisingConsentsChanged(boolean state) {
        Log.d(TAG, "onAdvertisingConsentsChanged: state: " + state);

        mDependencies.getTrackingManager().onConsentsChanged(ConsentsType.ADVERTISING, state);
    }

    public void onAnalyticsConsentsChanged(boolean state) {
        Log.d(TAG, "onAnalyticsConsentsChanged: state: " + state);

        mDependencies.getTrackingManager().onConsentsChanged(ConsentsType.ANALYTICS, state);
    }

    public void onCrashReportConsentsChanged(boolean state) {
        Log.d(TAG, "onCrashReportConsentsChanged: state: " + state);

        mDependencies.getTrackingManager().onConsentsChanged(ConsentsType.CRASH_REPORT, state);
    }

    /**
     * The arguments are positional, so their order must match RefreshConfiguration's constructor;
     * it also reads getKC().context().
     */
    public final RefreshConfiguration buildRefreshConfiguration() {
        KSConfiguration config = getAppConfiguration();
        return new RefreshConfiguration(getMarketingCarouselUrl(config),
                config.consumablesEnabled(),
                config.salesEnabled(),
                config.tagCmsUrl(),
                config.kioskEnableLazyLoading(),
                config.settingsShowAutoDownloadLastIssueTitlePicker(),
                config.rssToExecuteOnRSSDisplay(getKC().context()));
    }

    public final String getMarketingCarouselUrl(KSConfiguration configuration) {
        // Display mode MULTI_CATEGORIES uses the catalog carousel source. Any other mode uses the
        // category source with a null category.
        if (configuration.kioskDisplayMode() == KSKioskFragment.MULTI_CATEGORIES)
            return configuration.marketingCarouselViewSourceUrlForCatalog();
        else
            return configuration.marketingCarouselViewSourceUrlForCategory(null);
    }
}
