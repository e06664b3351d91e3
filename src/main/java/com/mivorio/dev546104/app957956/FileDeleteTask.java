package com.mivorio.dev546104.app957956;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths on a worker thread and reports on the main thread whether
 * all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDelete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty path list reports success.
        boolean success = true;
        for (String path : paths) {
            // &= rather than && so that every file is tried, even after one has failed to delete.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDelete(success);
        }
    }
}
