package com.evdarix.lib.pdfreader.threading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue for tasks. Ensures that only a single task runs at any given moment.
 * <p>
 * To use, associate a subclass of {@link com.evdarix.lib.pdfreader.threading.TaskQueue.Task}
 * with a queue and enqueue it by calling {@link com.evdarix.lib.pdfreader.threading.TaskQueue#enqueue(com.evdarix.lib.pdfreader.threading.TaskQueue.Task)}.
 */
public final class TaskQueue
{
    /**
     * Pending tasks in FIFO order; the running task has already been removed from this list.
     */
    @NonNull
    public final List< Task > tasks = new ArrayList<>();

    public boolean running = false;

    /**
     * Execute queued tasks, recursively, until there are no more tasks to
     * execute or one of the executed tasks starts an asynchronous task.
     */
    public final void runNext()
    {
        // Guarded by the running flag so enqueue during a running task only appends.
        if ( running || tasks.size() <= 0 )
        {
            return;
        }

        final Task next = tasks.remove( 0 );
        // The flag is set before execute so a task that completes synchronously re-enters runNext
        // recursively, one stack frame per task.
        running = Task.setRunning( next, true );
        next.execute();
    }

    /**
     * Enqueue a task for execution.
     */
    public void enqueue( @NonNull final Task task )
    {
        Task.setQueue( task, this );
        tasks.add( task );
        runNext();
    }

    /**
     * Remove the specified task from this <code>TaskQueue</code>.
     */
    public final void removeTask( @NonNull final Task task )
    {
        // Clearing the queue makes later complete calls on this task no-ops.
        Task.setQueue( task, null );
        tasks.remove( task );
    }

    /**
     * Mark a task as completed.
     * <p>
     * Internal method. Tasks should call {@link com.evdarix.lib.pdfreader.threading.TaskQueue.Task#complete}
     * instead.
     */
    public final void finishTask( @NonNull final Task task )
    {
        Task.setQueue( task, null );
        // Clears running unconditionally, even if the given task was not the one running, then
        // starts the next.
        running = Task.setRunning( task, false );
        runNext();
    }

    public static abstract class Task
    {
        @Nullable
        public TaskQueue queue = null;

        public boolean running = false;

        /**
         * Execute the task.
         */
        public abstract void execute();

        /**
         * Mark the task as completed and proceed to next task.
         */
        public void complete()
        {
            if ( queue == null )
            {
                return;
            }

            TaskQueue.completeTask( queue, this );
        }

        /**
         * Cancel execution of this task if it has not yet started.
         * <p>
         * Ignored if the task is already running.
         */
        public void cancel()
        {
            // Running tasks cannot be cancelled; they must call complete to free the queue.
            if ( !running && queue != null )
            {
                TaskQueue.detachTask( queue, this );
            }
        }

        public static TaskQueue setQueue( @NonNull final Task task, @Nullable final TaskQueue queue )
        {
            task.queue = queue;
            return queue;
        }

        public static boolean setRunning( @NonNull final Task task, final boolean running )
        {
            task.running = running;
            return running;
        }
    }

    public static void completeTask( @NonNull final TaskQueue queue, @NonNull final Task task )
    {
        queue.finishTask( task );
    }

    public static void detachTask( @NonNull final TaskQueue queue, @NonNull final Task task )
    {
        queue.removeTask( task );
    }
}
