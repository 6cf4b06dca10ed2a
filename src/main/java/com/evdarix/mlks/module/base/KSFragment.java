/*
 * Base for plain screen fragments. It records the host KSRootActivity and its app configuration in
 * onCreate, and ties Rx subscriptions in mDisposables to the view's lifetime by clearing them in
 * onDestroyView.
 */
package com.evdarix.mlks.module.base;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import io.reactivex.disposables.CompositeDisposable;

/**
 * <p>Base implementation of a simple Fragment.</p>
 *
 */
public abstract class KSFragment extends RxFragment implements KSModuleInterface {

    /**
     * Composite disposable which is clear during the view destroy.
     *
     * <p>Do not dispose any disposable manually => {@link CompositeDisposable#clear()}</p>
     */
    public CompositeDisposable mDisposables = new CompositeDisposable();

    @Nullable
    public KSRootActivity mRootActivity;

    /**
     * Set together with mRootActivity in onCreate; stays null when the host is not a
     * KSRootActivity.
     */
    public KSConfiguration mConfiguration;

    @NonNull
    public KSRootActivity getRootActivity() {
        // Throws when the host is not a KSRootActivity or when called before onCreate.
        if (mRootActivity == null) {
            throw new IllegalStateException("mRootActivity is null.");
        }
        return mRootActivity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity instanceof KSRootActivity) {
            mRootActivity = (KSRootActivity) activity;
            mConfiguration = mRootActivity.getAppConfiguration();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // clear disposes every subscription but leaves the composite usable, so subscriptions
        // added for a later view of the same fragment still work.
        mDisposables.clear();
    }

    @Override
    @Nullable
    public String getTitle(@NonNull Context context) {
        return null;
    }

}
