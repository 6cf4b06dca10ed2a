package com.evdarix.mlks.repository;

import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

/**
 * Calls the private listener an operation already had, then the added one, so a subscriber that
 * joins a pending operation does not take the place of one that joined before.
 */
public class JoinedListener<T extends KCBaseOperation, R> implements KCBaseOperation.Listener<T, R> {

    @Nullable
    public final KCBaseOperation.Listener<T, R> previous;
    public final KCBaseOperation.Listener<T, R> added;

    public JoinedListener(@Nullable KCBaseOperation.Listener<T, R> previous, KCBaseOperation.Listener<T, R> added) {
        this.previous = previous;
        this.added = added;
    }

    @Override
    public void onSuccess(T operation, R response) {
        if (previous != null) {
            previous.onSuccess(operation, response);
        }
        added.onSuccess(operation, response);
    }

    @Override
    public void onFailure(T operation, KCBaseOperation.Error error) {
        if (previous != null) {
            previous.onFailure(operation, error);
        }
        added.onFailure(operation, error);
    }
}
