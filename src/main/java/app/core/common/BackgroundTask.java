/*
 * Gives subclasses a start, work and finish lifecycle, built from one executor that every task
 * shares and a Handler on the main looper. execute moves status from PENDING to RUNNING, calls
 * onPreExecute on the caller's thread and queues the work. The result is posted to finish, which
 * sets FINISHED and picks the callback from the cancelled flag. Because the executor is shared, a
 * long doInBackground delays every task queued after it.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a background thread, one task after another, between onPreExecute and
 * onPostExecute on the main thread. A task cancelled before its background work starts skips it
 * and gets onCancelled instead of onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum Status {PENDING, RUNNING, FINISHED}

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Both fields are volatile because they are written and read on different threads.
     */
    private volatile Status status = Status.PENDING;
    private volatile boolean cancelled;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled(Result result) {
    }

    public final Status getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only raises the flag: the argument is ignored and a running doInBackground goes on. Returns
     * false only when the task had already finished.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasFinished = status == Status.FINISHED;
        cancelled = true;
        return !wasFinished;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != Status.PENDING)
            throw new IllegalStateException("A task can be executed only once");
        status = Status.RUNNING;
        onPreExecute();
        EXECUTOR.execute(() -> {
            // The flag is read once, before the work starts, so a task cancelled in time hands
            // null to onCancelled.
            final Result result = cancelled ? null : doInBackground(params);
            MAIN.post(() -> finish(result));
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        MAIN.post(() -> {
            if (!cancelled) onProgressUpdate(values);
        });
    }

    private void finish(Result result) {
        status = Status.FINISHED;
        if (cancelled) onCancelled(result);
        else onPostExecute(result);
    }
}
