/*
 * Builds the list of steps in execute from the flags given to the constructor, then chains them
 * through runStep. Each step is enqueued on the context with a private listener, and either of its
 * callbacks starts the step at the next index. The shared state is the steps list and firstError.
 * With every flag false the list is empty, and runStep(0) reports success at once.
 */
package com.evdarix.lib.mlkc.operations.standard;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches again the contents invalidated on a {@link KCContext}, one operation after the other:
 * catalog, categories, terms, carousels, consumables, sales, then compiles the rights. Every step
 * runs even if an earlier one fails; the operation fails with the first error.
 * No operation fetches tags, so an invalidation of the tags has no step.
 */
public class KCRefreshInvalidatedContentsOperation extends KCBaseOperation<KCRefreshInvalidatedContentsOperation, KCRefreshInvalidatedContentsOperation.Response> {

    public static class Response {}

    @NonNull
    public static final String TAG = KCRefreshInvalidatedContentsOperation.class.getSimpleName();

    // What to fetch again
    public final boolean catalog;
    public final boolean categories;
    public final boolean terms;
    public final boolean carousels;
    public final boolean consumables;
    public final boolean sales;
    /**
     * Compiling the rights, when asked for, always comes last, after every fetch has reported
     * back.
     */
    public final boolean rights;

    /**
     * Filled only by execute, in the fixed order of the flags; runStep reads it by index.
     */
    @NonNull
    public final List<KCBaseOperation> steps = new ArrayList<>();
    /**
     * Set by the first failing step only. Later errors are dropped, so the final failure reports
     * the earliest one.
     */
    @Nullable
    public Error firstError;

    public KCRefreshInvalidatedContentsOperation(@NonNull KCContext context,
                                                 boolean catalog, boolean categories, boolean terms, boolean carousels,
                                                 boolean consumables, boolean sales, boolean tags, boolean rights) {
        super(context, Worker.BACKGROUND);
        this.catalog = catalog;
        this.categories = categories;
        this.terms = terms;
        this.carousels = carousels;
        this.consumables = consumables;
        this.sales = sales;
        this.rights = rights;
    }

    @Override
    public void execute() {
        if (catalog) {
            steps.add(new KCFetchRemoteCatalogOperation(mKCCtx));
        }
        if (categories) {
            steps.add(new KCFetchRemoteCategoriesOperation(mKCCtx));
        }
        if (terms) {
            steps.add(new KCFetchRemoteTermsOperation(mKCCtx));
        }
        if (carousels) {
            // The carousel step also needs its source URLs, which are read from the settings at
            // the moment the step is built.
            KCFetchRemoteCarouselsOperation carouselsOperation = new KCFetchRemoteCarouselsOperation(mKCCtx);
            carouselsOperation.setSourceUrls(mKCCtx.getSettings().getCarouselSourceUrls());
            steps.add(carouselsOperation);
        }
        if (consumables) {
            steps.add(new KCFetchRemoteConsumablesOperation(mKCCtx));
        }
        if (sales) {
            steps.add(new KCFetchRemoteSalesOperation(mKCCtx));
        }
        if (rights) {
            steps.add(new KCCompileRightsOperation(mKCCtx));
        }
        runStep(0);
    }

    /**
     * Example: with catalog, terms and rights set, the steps are catalog, terms and rights. If
     * terms fails with E, runStep(2) still runs rights, and runStep(3) finds the end and triggers
     * failure with E.
     */
    @SuppressWarnings("unchecked")
    public final void runStep(final int index) {
        if (index >= steps.size()) {
            if (firstError != null) {
                triggerFailure(firstError);
            } else {
                triggerSuccess(new Response());
            }
            return;
        }
        KCBaseOperation step = steps.get(index);
        // The next step is started only from this callback, so the steps never run at the same
        // time.
        step.setPrivateListener(new Listener<KCBaseOperation, Object>() {
            @Override
            public void onSuccess(KCBaseOperation operation, Object response) {
                runStep(index + 1);
            }

            @Override
            public void onFailure(KCBaseOperation operation, Error error) {
                if (firstError == null) {
                    firstError = error;
                }
                runStep(index + 1);
            }
        });
        mKCCtx.enqueueOperation(step);
    }

    @Override
    public void finish() {
    }
}
