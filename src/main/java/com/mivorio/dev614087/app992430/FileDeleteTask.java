/*
 * Wraps file deletion in an AsyncTask. doInBackground deletes every path on a worker thread, and
 * onPostExecute hands the combined result to the callback on the main thread.
 */
package com.mivorio.dev614087.app992430;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports the result on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure. The result
            // is true only if every delete succeeds, and it is also true when there are no paths.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
