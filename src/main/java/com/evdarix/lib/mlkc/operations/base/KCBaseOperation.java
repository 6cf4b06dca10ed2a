package com.evdarix.lib.mlkc.operations.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Abstract base for various KC operations.
 *
 * It provides basic functionalities such as keeping track of running operations, callbacks, etc.
 */
@SuppressWarnings("unused")
public abstract class KCBaseOperation<T extends KCBaseOperation, R>
{

    /**
     * Generic listener used to catch success/failure of an operation.
     */
    public interface Listener<T extends KCBaseOperation, R> {

        /**
         * Called when the response is a success.
         *
         * @param operation The current operation instance.
         * @param response The response of the operation.
         */
        void onSuccess(T operation, R response);

        /**
         * Called when the response is a failure.
         *
         * @param operation The current operation instance.
         * @param error The error associated to the operation.
         */
        void onFailure(T operation, Error error);
    }

    /**
     * Enum used to identify the different workers on which the operation can be done
     */
    public enum Worker {
        MAIN,
        BACKGROUND,
        RSS
    }

    @NonNull
    public static final String TAG = "KCBaseOperation";

    @NonNull
    public static final Set<KCBaseOperation> PENDING_OPERATIONS = new CopyOnWriteArraySet<>();

    /**
     * This counter is a plain static int with no synchronisation. Ids are unique only while
     * operations are built from one thread.
     */
    public static int idCounter = 1;

    // Indicates if the operation is not finished yet but shouldn't be executed.
    public boolean cancelled = false;

    // Indicates whether the operation is finished.
    public boolean finished = false;

    // Indicates the worker the operation should use to be executed on
    @NonNull
    public final Worker worker;

    // Listeners of the operation
    @Nullable public Listener<T, R> listener;
    @Nullable public Listener<T, R> privateListener;

    // Execution time and id of the operation
    public long startTime;
    public final int id;

    // The context used to do the operation.
    @NonNull
    public final KCContext mKCCtx;

    // The error of the operation. Can be null or filed by the operation
    @Nullable public Error resultError;

    // The result of the request. Might be null aswell
    @Nullable public R response;

    /**
     * Constructor.
     *
     * @param kcCtx KC Context to use when doing the operation.
     * @param worker Worker which the operation should be done on.
     */
    public KCBaseOperation(@NonNull KCContext kcCtx, @NonNull Worker worker) {
        // The operation is registered as pending as soon as it is constructed, not only once it
        // starts. It leaves the set only through dispatchFinish().
        PENDING_OPERATIONS.add(this);
        this.worker = worker;
        this.mKCCtx = kcCtx;
        this.id = nextId();
    }


    /**
     * Cluster of utility methods.
     */

    public static int nextId()
    {
        return idCounter++;
    }

    /**
     * Get the first pending operation being an instance of a particular class.
     *
     * @param clazz The class of the operation to look for.
     * @param <E> The type of the operation to look for.
     *
     * @return The first operation instance of the given class. If none, null.
     */
    @Nullable
    public static <E extends KCBaseOperation> E getFirstPendingOperation(@NonNull Class<E> clazz)
    {
        // The set keeps insertion order, so "first" means the earliest registered operation of
        // that class that is still pending.
        for (KCBaseOperation operation : PENDING_OPERATIONS) {
            if (clazz.isInstance(operation)) {
                return (E) operation;
            }
        }

        return null;
    }

    /**
     * Get the pending operations that are instances of a particular class.
     *
     * @param clazz The class of operations to look for.
     * @param <E> Type of the operation to look for.
     *
     * @return List of pending operations of the given class.
     */
    @NonNull
    public static <E extends KCBaseOperation> List<E> getPendingOperations(@NonNull Class<E> clazz) {
        List<E> operations = new ArrayList<>();

        for (KCBaseOperation operation : PENDING_OPERATIONS) {
            if (clazz.isInstance(operation)) {
                operations.add((E) operation);
            }
        }

        return operations;
    }

    /**
     * Cluster of operation abstract functions. Should always be implemented.
     */

    public abstract void execute();

    public abstract void finish();


    /**
     * Getters and setters.
     */

    /**
     * Mark the current operation as cancelled.
     */
    public void cancel()
    {
        this.cancelled = true;
    }

    /**
     * Get operation listener.
     *
     * @return The operation listener, or null.
     */
    @Nullable
    public Listener<T, R> getListener()
    {
        return this.listener;
    }

    /**
     * Return result of the request. Might return null if operation hasn't finished or does not return any result.
     *
     * @return Result of the request.
     */
    @Nullable
    public R getResponse()
    {
        return this.response;
    }

    /**
     * @return Error associated to the execution of the operation. Can be null.
     */
    @Nullable
    public Error getResultError()
    {
        return this.resultError;
    }

    /**
     * Return if the operation has been cancelled. Useful to check b4 running an operation if it has been cancelled.
     *
     * @return True if the operation has been cancelled, false otherwise.
     */
    public boolean isCancelled()
    {
        return this.cancelled;
    }

    /**
     * Return if the operation has finished executing.
     *
     * @return True if the operation has finished.  False otherwise - If operation has been cancelled this is ignored
     */
    public boolean isFinished()
    {
        return this.finished;
    }

    /**
     * Setter - listener to call back (as an instance of Listener<T, R>).
     *
     * @param listener The listener to callback on this operation finish.
     */
    public void setListener(@Nullable Listener<T, R> listener)
    {
        this.listener = listener;
    }

    /**
     * Setter - Private listener is here mainly to handle different behavior suppose for the same operation type
     *
     * @param listener A private listener for the operation.
     */
    public void setPrivateListener(@Nullable Listener<T, R> listener)
    {
        this.privateListener = listener;
    }


    /**
     * Cluster of operation functions.
     */

    /**
     * Start the operation.
     * Will add operation to PENDING_OPERATIONS
     * Will execute the operation on the operation's worker
     */
    public void start()
    {
        // Add operation to pending operations to be executed
        PENDING_OPERATIONS.add(this);
        if (this.worker == Worker.MAIN) {
            // execute() is always posted with a 1 ms delay and never runs inside start(). This
            // means startTime below is set before execute() begins.
            this.mKCCtx.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            }, 1);
        } else if (this.worker == Worker.RSS) {
            this.mKCCtx.getRssTaskHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            }, 1);
        } else {
            this.mKCCtx.getBackgroundHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            }, 1);
        }


        this.startTime = new Date().getTime();
        Log.i(TAG, this.getClass().getSimpleName() + " #" + this.id + " start");
    }

    /**
     * Trigger success. Will post results to the handler and finish the operation
     *
     * @param response Response of the operation
     */
    public void triggerSuccess(R response)
    {
        // Only the first trigger counts. Any later success or failure is ignored, so listeners run
        // at most once.
        if (this.finished) {
            return;
        }

        this.finished = true;

        long finishTime = new Date().getTime();
        // The duration is in seconds. For example, 1500 ms × 0.001 gives 1.5s.
        Log.i(TAG, this.getClass().getSimpleName() + " #" + this.id + " success - (execution:" + ((finishTime - this.startTime) * 0.001) + "s)");

        this.response = response;

        final Listener privateCallback = this.privateListener;
        final Listener callback = this.listener;
        // The listeners are cleared before the post. Callbacks can then never fire twice, and the
        // operation drops its references to them.
        this.privateListener = null;
        this.listener = null;

        if (callback != null || privateCallback != null){
            // Callbacks always run on the main handler, with the private listener before the
            // public one.
            this.mKCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (privateCallback != null) {
                        privateCallback.onSuccess(KCBaseOperation.this, response);
                    }

                    if (callback != null) {
                        callback.onSuccess(KCBaseOperation.this, response);
                    }
                }
            });
        }
        // finish() is posted after the callbacks. When the worker is MAIN it runs after them on
        // the same queue, but for other workers the relative order is not fixed.
        this.dispatchFinish();
    }

    /**
     * Trigger failure. Will post to handler new error and finish the operation
     *
     * @param resultError The operation error.
     */
    public void triggerFailure(@NonNull final Error resultError)
    {
        // This path uses the same first-trigger-wins guard as triggerSuccess.
        if (this.finished) {
            return;
        }

        this.finished = true;
        this.resultError = resultError;

        Log.e(TAG, this.getClass().getSimpleName() + " #" + this.id + " failure: " + resultError);

        final Listener privateCallback = this.privateListener;
        final Listener callback = this.listener;
        this.privateListener = null;
        this.listener = null;

        if (callback != null || privateCallback != null){

            this.mKCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (privateCallback != null) {
                        privateCallback.onFailure(KCBaseOperation.this, resultError);
                    }

                    if (callback != null) {
                        callback.onFailure(KCBaseOperation.this, resultError);
                    }
                }
            });
        }
        this.dispatchFinish();
    }

    /**
     * Dispatch finish of the operation. Will run finish on the operation's worker.
     */
    public final void dispatchFinish()
    {
        // The operation is removed from the pending set before finish() runs. Lookups made during
        // finish() no longer return it.
        PENDING_OPERATIONS.remove(this);
        if (this.worker == Worker.MAIN){
            this.mKCCtx.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else if (this.worker == Worker.RSS) {
            this.mKCCtx.getRssTaskHandler().post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {

            this.mKCCtx.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * Get a list of all pending operations. Will return a new list
     *
     * @return a List of all pending operations.
     */
    @NonNull
    public static List<KCBaseOperation> getPendingOperations()
    {
        return getPendingOperations(KCBaseOperation.class);
    }

    /**
     * Cluster of triggerFailure functions.
     */

    /**
     * Trigger the failure of an operation.
     *
     * @param throwable The execution throwable generating the fauilure
     */
    public void triggerFailure(@NonNull Throwable throwable)
    {
        // The message may be null. The error code is then -1 with a null message.
        triggerFailure(throwable.getMessage());
    }

    /**
     * Trigger the failure of an operation.
     *
     * @param code Error code (will be passed to Error).
     * @param message Error message.
     */
    public void triggerFailure(int code, String message)
    {
        triggerFailure(new Error(code, message));
    }

    /**
     * Trigger the failure of an operation.
     *
     * @param message Error message.
     */
    public void triggerFailure(String message)
    {
        // -1 is the code used for every locally generated failure that has no specific code.
        triggerFailure(-1, message);
    }

    /**
     * Trigger the failure of an operation.
     *
     * @param part1 Beginning of the main part of the error message.
     * @param part2 End of the main part of the error message.
     */
    public void triggerFailure(@NonNull String part1, @NonNull String part2)
    {
        // A null locale applies no localisation to the format. For example, ("Parse", "bad token")
        // becomes "Parse: bad token".
        triggerFailure(String.format((Locale) null, "%s: %s", part1, part2));
    }

    /**
     * Trigger a generic error.
     */
    public void triggerFailure()
    {
        triggerFailure(-1, "Unknown error");
    }

    /**
     * Convenience wrapper that keeps in one place the error code and error description.
     */
    public static class Error {
        public static final int MAX_IP = -42210;

        public final int code;
        public final String message;

        public Error(int code, String message)
        {
            this.code = code;
            this.message = message;
        }

        @NonNull
        @Override
        public String toString()
        {
            return this.code + " / " + this.message;
        }
    }
}
