/*
 * Turns selected bus events into stat entries (up to four tags plus a UTC timestamp) kept in an
 * in-memory list. The list is sent as one analytics operation when a five-minute timer, started in
 * onSubscribe, ticks, and again whenever APP_STOP arrives. It is cleared only when the operation
 * reports success, so failed or skipped sends keep the entries for the next attempt. The analytics
 * flag passed with each send comes from a preference combined with the consent setting in the
 * configuration.
 */
package com.evdarix.mlks.core.events.observers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCSendAnalyticsStatsOperation;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.utils.Utils;

import io.reactivex.Flowable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This Observer is subscribed by the KSEvent EventBus. <br>
 * It is responsible to stat the events sent by a KSRootActivity to the EventBus.
 *
 * All statistic entries, tokenized as tag1,tag2,tag3,tag4, are sent every 5 minutes and when the app stops.
 */
public final class KSStatsObserver implements Observer<KSEvent> {

  @NonNull
  public static final String logTag = "KSStatsObserver";

  @NonNull
  public final KSRootActivity activity;

  /**
   * Timestamps have minute precision and end in a literal 'Z'; the constructor switches the
   * formatter to UTC so that suffix matches the actual zone.
   */
  @NonNull
  public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);

  /**
   * Pending entries: appended by addStat, handed to the operation in sendStats, and cleared in its
   * success callback. Both timer ticks and event handling read this list.
   */
  @NonNull
  public final ArrayList<Map<String, Object>> statsEntries = new ArrayList<>();

  /**
   * True from onSubscribe until onError or onComplete; the timer's repeatUntil reads it.
   */
  public boolean subscribed = false;
  /**
   * The send timer, set on subscribe and disposed when the event stream ends.
   */
  public Disposable timer;
  /**
   * Stays false until the preference stream first emits, and stays false if the application is not
   * a KSApplication.
   */
  public boolean analyticsEnabled = false;

  /**
   * Constructor
   * @param activity		A reference to the application activity
   */
  public KSStatsObserver(@NonNull KSRootActivity activity) {
    this.activity = activity;
    this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    if (activity.getApplicationContext() instanceof KSApplication) {
      KSApplication ksApplication = (KSApplication)activity.getApplicationContext();
      KSConfiguration configuration = ksApplication.getAppConfiguration();
      // Tracking is on when the user preference is on or consent is not enabled in the
      // configuration. For example, preference false with consent disabled gives true; preference
      // false with consent enabled gives false.
      ksApplication.getDependencies().getPreferencesManager()
              .observe(PreferencesManager.KEY.ANALYTICS_ENABLED, false)
              .map(enabled -> enabled || !configuration.isConsentEnabled())
              .subscribe(
                      this::manageConsents,
                      error -> Log.e(logTag, "manageConsents: analytics: error: " + error.getMessage())
              );
    }
  }

  private void manageConsents(Boolean analyticsEnabled) throws Exception {
    Log.d(logTag, "manageConsents: analytics: next: " + String.valueOf(analyticsEnabled));
    this.analyticsEnabled = analyticsEnabled;
  }

  /**
   * Null tags are left out of the map rather than stored as null, so addStat("APP_START", null,
   * null, null) yields only "tag1" and "time".
   */
  public final void addStat(@Nullable String tag1, @Nullable String tag2, @Nullable String tag3, @Nullable String tag4) {
    Map<String, Object> stat = new HashMap<>();
    if (tag1 != null) {
      stat.put("tag1", tag1);
    }
    if (tag2 != null) {
      stat.put("tag2", tag2);
    }
    if (tag3 != null) {
      stat.put("tag3", tag3);
    }
    if (tag4 != null) {
      stat.put("tag4", tag4);
    }
    stat.put("time", this.dateFormat.format(new Date()));
    this.statsEntries.add(stat);
  }

  public final void sendStats() {
    // Nothing is sent when the list is empty or the device is offline; entries then wait for the
    // next tick or APP_STOP.
    if (!this.statsEntries.isEmpty() && Utils.isConnected(this.activity)) {
      KCContext kcContext = this.activity.getKCContext();
      KCSendAnalyticsStatsOperation operation = new KCSendAnalyticsStatsOperation(kcContext);
      operation.setStatsInfos(this.statsEntries);
      operation.setAnalyticsEnabled(this.analyticsEnabled);
      operation.setPrivateListener(new KCBaseOperation.Listener<KCSendAnalyticsStatsOperation, KCSendAnalyticsStatsOperation.Response>() {
        @Override
        public void onFailure(KCSendAnalyticsStatsOperation kcBaseOperation, KCBaseOperation.Error error) {
          Log.e(logTag, "Error during stats aggregation.");
        }

        @Override
        public void onSuccess(KCSendAnalyticsStatsOperation kcSendAnalyticsStatsOperation, KCSendAnalyticsStatsOperation.Response response) {
          // On failure nothing is cleared, so the same entries are sent again on the next attempt.
          statsEntries.clear();
        }
      });
      kcContext.enqueueOperation(operation);
    }
  }

  // region Observer

  @Override
  public void onSubscribe(Disposable d) {
    this.subscribed = true;
    // 1000 * 60 * 5 = 300000 ms, used as both the initial delay and the period, so the first send
    // comes five minutes after subscription. The subscription is kept in timer so onError and
    // onComplete can dispose it.
    this.timer = Flowable.interval(1000 * 60 * 5, 1000 * 60 * 5, TimeUnit.MILLISECONDS)
        .repeatUntil(new BooleanSupplier() {
          @Override
          public boolean getAsBoolean() throws Exception {
            return subscribed;
          }
        })
        .subscribe(new Consumer<Long>() {
          @Override
          public void accept(@io.reactivex.annotations.NonNull Long aLong) throws Exception {
            sendStats();
          }
        });
  }

  @Override
  public void onNext(KSEvent ksEvent) {
    switch (ksEvent.getEvent()) {
      // region Global Tag Stats

      // OCCURRENCE App Open
      case APP_START:
        // App-level occurrences carry only tag1; tag2 to tag4 are omitted.
        this.addStat("APP_START", null, null, null);
        break;

      // OCCURRENCE App Open (first time)
      case APP_FIRST_START:
        this.addStat("APP_FIRST_START", null, null, null);
        break;

      // OCCURRENCE on background
      case APP_STOP:
        /* Pending stats are sent as soon as the app stops */
        this.sendStats();
        break;

      // OCCURRENCE App Reader Open
      case CORE_PRESENT_READER:
        // This requires a "release" entry, since getParentIssue is called on it without a null
        // check; only a null parent issue skips the stat.
        KCIssueRelease kcIssueRelease = (KCIssueRelease) ksEvent.getInfos().get("release");
        KCIssue kcIssue = kcIssueRelease.getParentIssue();
        if (kcIssue != null) {
          // tag2 is the issue mid and tag3 the release format.
          this.addStat("APP_START_READER", kcIssue.getMid(), kcIssueRelease.getFormat(), null);
        }
        break;

      // OCCURRENCE ReadPage
      case READER_MOVE_TO_PAGE:
        kcIssue = ((KCIssueRelease) ksEvent.getInfos().get("release")).getParentIssue();
        if (kcIssue != null) {
          // The "page" info must be an Integer; it is stored as its decimal string, so page 12
          // becomes "12".
          this.addStat("READER_READ_PAGE", kcIssue.getMid(), String.valueOf(((Integer) ksEvent.getInfos().get("page")).intValue()), null);
        }
        break;

      // OCCURRENCE ReadArticle
      case READER_OPEN_ARTICLE:
        kcIssue = ((KCIssueRelease) ksEvent.getInfos().get("release")).getParentIssue();
        if (kcIssue != null) {
          // The "article" info must be a map; its "mid" value, cast to String, becomes tag3.
          this.addStat("READER_READ_ARTICLE", kcIssue.getMid(), (String) (((Map<String, Object>) ksEvent.getInfos().get("article")).get("mid")), null);
        }
        break;

      // OCCURRENCE ButtonOpenLink
      case READER_OPEN_LINK:
        kcIssue = ((KCIssueRelease) ksEvent.getInfos().get("release")).getParentIssue();
        if (kcIssue != null) {
          // The link, slideshow and video values are cast to String; a null value is then dropped
          // by addStat.
          this.addStat("READER_OPEN_LINK", kcIssue.getMid(), (String) ksEvent.getInfos().get("link"), null);
        }
        break;

      // OCCURRENCE ButtonOpenSlideshow
      case READER_OPEN_SLIDESHOW:
        kcIssue = ((KCIssueRelease) ksEvent.getInfos().get("release")).getParentIssue();
        if (kcIssue != null) {
          this.addStat("READER_OPEN_SLIDESHOW", kcIssue.getMid(), (String) ksEvent.getInfos().get("slideshow"), null);
        }
        break;

      // OCCURRENCE ButtonOpenVideo
      case READER_OPEN_VIDEO:
        kcIssue = ((KCIssueRelease) ksEvent.getInfos().get("release")).getParentIssue();
        if (kcIssue != null) {
          this.addStat("READER_OPEN_VIDEO", kcIssue.getMid(), (String) ksEvent.getInfos().get("video"), null);
        }
        break;

      // endregion

      default:
        break;
    }
  }

  @Override
  public void onError(Throwable e) {
    this.subscribed = false;
    // subscribed is cleared before disposing; dispose relies on onSubscribe having already set the
    // timer.
    this.timer.dispose();
  }

  @Override
  public void onComplete() {
    this.subscribed = false;
    this.timer.dispose();
  }

  // endregion Observer
}
