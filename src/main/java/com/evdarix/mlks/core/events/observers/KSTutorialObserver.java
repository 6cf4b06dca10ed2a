package com.evdarix.mlks.core.events.observers;

import androidx.annotation.NonNull;

import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * This Observer is subscribed by the KSEvent EventBus. On the app's first start, it displays the tutorial
 * when the tutorial is enabled in the configuration.
 */
public final class KSTutorialObserver implements Observer<KSEvent> {

    @NonNull
    public final KSRootActivity activity;

    /**
     * Constructor
     * @param activity		A reference to the application activity
     */
    public KSTutorialObserver(@NonNull KSRootActivity activity) {
        this.activity = activity;
    }

    // region Observer

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(KSEvent ksEvent) {
        switch (ksEvent.getEvent()) {
            case APP_FIRST_START:
              // The tutorial is shown only on the first start, and only if the configuration
              // enables it.
              if (this.activity.getAppConfiguration().tutorialEnabled()) {
                this.activity.displayTutorial();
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
