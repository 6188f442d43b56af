/*
 * Deletes files on an AsyncTask background thread and reports on the main thread through an
 * optional Callback. The result is true only when at least one path was given and every delete
 * succeeded.
 */
package com.quaririo.masteranburungkenari;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it could.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result is false.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            // The right side of &= is always evaluated, so every path is tried even after an
            // earlier failure.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
