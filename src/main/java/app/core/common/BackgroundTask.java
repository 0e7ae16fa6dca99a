/*
 * Runs the work in three steps. execute runs onPreExecute on the calling thread and doInBackground
 * on a pooled thread. It then posts the result to the main looper, where status becomes FINISHED
 * and onPostExecute runs. The static ACTIVE counter spans all tasks, so it counts every task from
 * execute until the end of its onPostExecute.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import app.core.util.AppLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a shared thread pool and delivers onPreExecute, onProgressUpdate and
 * onPostExecute on the main looper.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * A cached pool starts a new thread when none is idle, so tasks do not queue behind one
     * another.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /** Tasks executed whose onPostExecute has not run yet; tests wait for it to reach 0. */
    public static final AtomicInteger ACTIVE = new AtomicInteger();
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    public volatile TaskStatus status = TaskStatus.PENDING;

    public TaskStatus getStatus() {
        return status;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void publishProgress(final Progress... values) {
        // Posted rather than run, so the update arrives on the main thread some time after this
        // call returns.
        MAIN.post(() -> onProgressUpdate(values));
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // A task runs once; a second execute, even after it has finished, throws.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("Task already " + status);
        }
        status = TaskStatus.RUNNING;
        // onPreExecute runs before the work is submitted, on the caller's thread, so it is on the
        // main thread only when execute is called there.
        onPreExecute();
        ACTIVE.incrementAndGet();
        EXECUTOR.execute(() -> {
            Result result = null;
            try {
                // A RuntimeException is logged and the task still finishes with a null result, so
                // onPostExecute must accept null.
                result = doInBackground(params);
            } catch (RuntimeException ex) {
                AppLog.error(ex);
            }
            final Result finalResult = result;
            MAIN.post(() -> {
                try {
                    status = TaskStatus.FINISHED;
                    onPostExecute(finalResult);
                } finally {
                    // In finally so the count still drops when onPostExecute throws.
                    ACTIVE.decrementAndGet();
                }
            });
        });
        return this;
    }
}
