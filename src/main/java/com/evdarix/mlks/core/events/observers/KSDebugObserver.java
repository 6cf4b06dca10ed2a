/*
 * Logs each event published on the bus at debug level and any stream error at error level. It
 * keeps no state and ignores the Disposable it is handed, so it never ends its own subscription.
 */
package com.evdarix.mlks.core.events.observers;

import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.core.events.KSEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * This Observer is subscribed by the KSEvent EventBus. It logs every event with its infos.
 */
public final class KSDebugObserver implements Observer<KSEvent> {

    public static final String TAG = KSDebugObserver.class.getSimpleName();

    // region Observer

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(KSEvent ksEvent) {
        // The infos part is appended after a space only when present; an event with null infos
        // logs just its event value.
        Log.d(TAG, ksEvent.getEvent() + (ksEvent.getInfos() != null ? " " + ksEvent.getInfos() : ""));
    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "KSEvents error", e);
    }

    @Override
    public void onComplete() {

    }

    // endregion Observer
}
