/*
 * Pairs a producer with one TaskImpl, whose fields are guarded by the task's own monitor.
 * Completion records the outcome under the lock and snapshots the pending listeners. It then posts
 * them to TelteriaExecutor outside the lock. A listener added after completion is posted at once.
 * Success and failure listeners are wrapped so that each checks the outcome when it runs.
 */
package com.telteria.wilddogauth.core.result;

import com.telteria.wilddogauth.core.TelteriaExecutor;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.exception.RuntimeExecutionException;
import com.telteria.wilddogauth.core.listener.OnCompleteListener;
import com.telteria.wilddogauth.core.listener.OnFailureListener;
import com.telteria.wilddogauth.core.listener.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Producer side of a Task. The first setResult or setException completes it; later calls are
 * ignored. Each listener runs once, on the main thread, whether added before or after completion.
 */
public class TaskCompletionSource<TResult> {

    /**
     * Created with the source and returned by every getTask call, so producer and consumers share
     * one task.
     */
    private final TaskImpl task = new TaskImpl();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        // A null result still counts as success, because success is judged only by the exception
        // being null.
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }

    private class TaskImpl extends Task<TResult> {

        private boolean complete;
        private TResult result;
        private Exception exception;
        private final List<Runnable> listeners = new ArrayList<>();

        void complete(TResult result, Exception exception) {
            List<Runnable> toRun;
            synchronized (this) {
                // Once complete, later calls return here with no effect, so the first outcome
                // wins.
                if (complete) {
                    return;
                }
                complete = true;
                this.result = result;
                this.exception = exception;
                // Copying and clearing under the lock, then posting outside it, means no listener
                // runs while the monitor is held. A listener added concurrently is either in this
                // copy or sees complete set and posts itself, never both.
                toRun = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (Runnable listener : toRun) {
                TelteriaExecutor.getInstance().execute(listener);
            }
        }

        /**
         * The completeness check and the add share complete()'s lock, so no listener slips in
         * between the snapshot and the flag.
         */
        private Task<TResult> addListener(Runnable listener) {
            synchronized (this) {
                if (!complete) {
                    listeners.add(listener);
                    return this;
                }
            }
            // Already complete: the listener is still posted rather than run inline, so one added
            // on the main thread runs after the current call returns.
            TelteriaExecutor.getInstance().execute(listener);
            return this;
        }

        @Override
        public synchronized boolean isComplete() {
            return complete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                // A failure is rethrown wrapped, so callers should check isSuccessful first.
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
            return addListener(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(TaskImpl.this);
                }
            });
        }

        @Override
        public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
            return addListener(new Runnable() {
                @Override
                public void run() {
                    // The outcome is checked at run time. A success listener on a failed task is
                    // posted but does nothing, and getResult is never reached on failure, so it
                    // does not throw.
                    if (isSuccessful()) {
                        listener.onSuccess(getResult());
                    }
                }
            });
        }

        @Override
        public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
            return addListener(new Runnable() {
                @Override
                public void run() {
                    // Receives the stored exception only when the task did not succeed.
                    if (!isSuccessful()) {
                        listener.onFailure(getException());
                    }
                }
            });
        }
    }
}
