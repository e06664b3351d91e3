package com.mivorio.dev546104.app957956;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches (live-stream metadata, asset tags, file tags) that the screens
 * hold while the "getting track info" dialog shows, and cancel with {@code cancel(true)} when the
 * dialog is cancelled. The work runs on a background thread; the result or the error is handed to
 * {@link #deliver} once, on the main thread, and never after the task was cancelled.
 *
 * @param <P> what the task reads from: a stream uri, an asset descriptor or a file uri
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Set on the background thread and read in onPostExecute. AsyncTask orders the two, so the
     * value is visible there.
     */
    private Exception error;

    /** Reads the information for one source; runs on the background thread. */
    protected abstract Object read(P source) throws Exception;

    /** Hands the result (null on failure) and the error (null on success) to the listener. */
    protected abstract void deliver(Object result, Exception error);

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... sources) {
        try {
            // Only the first source is read. With no source at all, the index error is caught and
            // delivered as the error.
            return read(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        // AsyncTask calls onCancelled instead of this after a cancel, so deliver never runs for a
        // cancelled task.
        deliver(result, error);
    }
}
