/*
 * Deletes the given paths on a background thread and passes one overall result to a listener on
 * the main thread.
 */
package com.miritix.kennyg;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleteComplete(boolean ok);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted. One failed delete makes the result
            // false, but the remaining paths are still tried.
            if (file.exists() && !file.delete()) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        listener.onDeleteComplete(ok);
    }
}
