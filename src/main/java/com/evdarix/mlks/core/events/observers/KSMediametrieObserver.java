package com.evdarix.mlks.core.events.observers;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.core.events.KSEvent;

import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This Observer is subscribed by the KSEvent EventBus. It updates Mediametrie publisher information. An OCCURRENCE stat is sent on events:
 * - APP_START
 */
public final class KSMediametrieObserver implements Observer<KSEvent> {

  @NonNull
  public static final String logTag = "KSMediametrieObserver";

  @NonNull
  public final Context context;

  @NonNull
  public final HandlerThread handlerThread;

  /**
   * Constructor
   * @param context		A reference to the android context
   */
  public KSMediametrieObserver(@NonNull Context context) {
    this.context = context;
    // The thread name is derived from the class name, for example "KSMediametrieObserverThread".
    // The thread is started immediately so its looper exists before any event is scheduled on it.
    this.handlerThread = new HandlerThread(KSMediametrieObserver.class.getSimpleName() + "Thread");
    this.handlerThread.start();
  }

  private void pingMediametrie(Object object) throws Exception {
    try {
      // A null locale means no localization is applied to the format. The path ends with the
      // application package name.
      URL url = new URL(String.format((java.util.Locale) null, "https://online.example/mediametrie/%s", context.getPackageName()));
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      // The request goes out only when its response is asked for: the response code is read, then the connection dropped.
      urlConnection.getResponseCode();
      urlConnection.disconnect();
    } catch (IOException e) {
      // Only IOException is caught here. Any other exception reaches the Rx subscriber, which has
      // no error handler.
      Log.e(logTag, e.getMessage());
    }
  }

  public final void quitHandlerThread() {
    // quitSafely is only available above JELLY_BEAN_MR1. Older devices fall back to quit, which
    // drops pending messages.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
      this.handlerThread.quitSafely();
    } else {
      this.handlerThread.quit();
    }
  }

  // region Observer

  @Override
  public void onSubscribe(Disposable d) {
  }

  @Override
  public void onNext(KSEvent ksEvent) {
    switch (ksEvent.getEvent()) {
      case APP_START:
        // The ping is moved onto the handler thread's looper so the network call stays off the
        // caller's thread.
        Single.just(new Object())
                .observeOn(AndroidSchedulers.from(this.handlerThread.getLooper()))
                .subscribe(obj -> this.pingMediametrie(obj));
        break;

      default:
        break;
    }
  }

  @Override
  public void onError(Throwable e) {
    // Either terminal signal ends the thread. Any ping scheduled after that point will not run.
    this.quitHandlerThread();
  }

  @Override
  public void onComplete() {
    this.quitHandlerThread();
  }

  // endregion Observer
}
