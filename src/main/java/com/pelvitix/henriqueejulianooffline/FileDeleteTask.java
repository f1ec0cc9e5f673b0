/*
 * Deletes the given paths one by one on a worker thread and reports a single combined result on
 * the main thread.
 */
package com.pelvitix.henriqueejulianooffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread and tells the listener on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCompleteListener {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCompleteListener listener;

    public FileDeleteTask(DeleteCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file counts as gone if the delete succeeds or it no longer exists. One failure
            // makes the result false, and an empty list gives true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleteComplete(success);
    }
}
