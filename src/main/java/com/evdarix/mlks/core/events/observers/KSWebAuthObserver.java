package com.evdarix.mlks.core.events.observers;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.utilities.general.KCDate;
import com.evdarix.lib.mlkc.utilities.general.KCJSON;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.utils.WebAuthUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.Map;

/**
 * This Observer is subscribed by the KSEvent EventBus. It is responsible to handle the display of WebAuth when the app
 * starts and its dismissal when the app stops.
 */
public final class KSWebAuthObserver implements Observer<KSEvent> {

  public static final String logTag = "KSWebAuthObserver";

  @NonNull
  public final KSRootActivity activity;

  /**
   * Constructor
   * @param activity  	A reference to the application activity
   */
  public KSWebAuthObserver(@NonNull KSRootActivity activity) {
    this.activity = activity;
  }

  /* Returns true when the Auth WebView is missing, shown as a dialog or not visible, i.e. it should be displayed. */
  public final boolean needsAuthWebView() {
    // Checking if the Auth WebView is visible
    boolean isAuthWebViewVisible = true;
    // get() is called several times, so the reference may change between calls.
    if (WebAuthUtils.sAuthWebView.get() != null && (WebAuthUtils.sAuthWebView.get().isDialog() || !WebAuthUtils.sAuthWebView.get().isVisible())) {
      isAuthWebViewVisible = false;
    } else if (WebAuthUtils.sAuthWebView.get() == null) {
      isAuthWebViewVisible = false;
    }
    return !isAuthWebViewVisible;
  }

  private void displayAuthWebViewIfNeeded() throws Exception {
    if (this.needsAuthWebView()) {
      WebAuthUtils.displayAuthWebView(this.activity, false);
    }
  }

  // region Observer

  @Override
  public void onSubscribe(Disposable d) {
  }

  @Override
  public void onNext(KSEvent event) {
    switch (event.getEvent()) {
      case APP_START:
        // Tells it might be mandatory to display the WebAuth View
        // The Auth WebView is displayed when no user is authenticated. Note it might be that we just killed the
       // reader screen and have just been driven back by kiosk activity
       if (this.activity.isReaderActivityJustFinished()) {
        return;
      }
      // Checking if user is properly authenticated
      KCMember mainAuthenticatedMember = KCMember.getMainAuthenticatedMember();
      if (mainAuthenticatedMember != null && mainAuthenticatedMember.getRawInfo() != null) {
        Map<String, Object> memberJson = null;
        try {
          // A parse failure is logged and leaves memberJson null, so no logout or display happens.
          memberJson = (Map<String, Object>) KCJSON.fromJSON(mainAuthenticatedMember.getRawInfo());
        } catch (MalformedJsonException | JsonSyntaxException e) {
          Log.e(logTag, e.getMessage());
        }
        if (memberJson != null) {
          Date expireDate = KCDate.asDate((String) memberJson.get("expireDate"));
          // Only an expired member is logged out, and the auth view is shown after logout
          // completes. A member with no expiry date, or one not yet expired, is left as is.
          if (expireDate != null && expireDate.before(new Date()) && this.activity.getApplicationContext() instanceof KSApplication) {
            KSApplication ksApplication = (KSApplication) this.activity.getApplicationContext();
            ksApplication.getDependencies().getMemberRepository().logout()
                    .subscribe(
                            () -> this.displayAuthWebViewIfNeeded(),
                            error -> Log.e(logTag, "Unable to logout member.")
                    );
          }
        }
      } else if (this.needsAuthWebView()) {
        WebAuthUtils.displayAuthWebView(this.activity, false);
      }
      break;

      case APP_STOP:
        if (WebAuthUtils.sAuthWebView.get() != null) {
          // State loss is allowed because this dismissal can run after the activity's state has
          // been saved.
          WebAuthUtils.sAuthWebView.get().dismissAllowingStateLoss();
        }
        break;

      default:
        break;
    }
  }

  @Override
  public void onError(Throwable e) {
  }

  @Override
  public void onComplete() {
  }

  // endregion Observer
}
