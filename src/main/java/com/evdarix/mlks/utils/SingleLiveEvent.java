package com.evdarix.mlks.utils;

import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription, used for events like
 * navigation and Snackbar messages.
 * <p>
 * This avoids a common problem with events: on configuration change (like rotation) an update
 * can be emitted if the observer is active. This LiveData only calls the observable if there's an
 * explicit call to setValue() or call().
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    /**
     * Set on every setValue and cleared by the first dispatch, so each value reaches at most one
     * observer callback.
     */
    public final AtomicBoolean pending = new AtomicBoolean(false);

    /**
     * Only observers added here are filtered; a plain observe() sees every value, including the
     * one replayed after a rotation.
     */
    @MainThread
    public void observeSingle(LifecycleOwner owner, final Observer<T> observer) {
        // Only a warning: the second observer is still added, and whichever runs first takes the
        // pending value.
        if (hasActiveObservers()) Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");

        // Observe the internal MutableLiveData
        super.observe(owner, value -> dispatchIfPending(observer, value));
    }

    @MainThread
    public void call() {
        // Fires an event with no payload; the observer receives null.
        setValue(null);
    }

    private void dispatchIfPending(Observer<T> observer, T value) {
        // The compare-and-set clears the flag in one step, so when a value is replayed and pending
        // is already false, the observer is skipped.
        if (pending.compareAndSet(true, false)) observer.onChanged(value);
    }

    @Override
    @MainThread
    public void setValue(@Nullable T t) {
        // Set before super.setValue because the parent class can notify observers during that
        // call, and they must find the flag already true.
        pending.set(true);
        super.setValue(t);
    }
}
