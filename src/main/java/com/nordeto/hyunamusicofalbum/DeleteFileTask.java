package com.nordeto.hyunamusicofalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * AsyncTask that deletes the files at the given paths in the background and tells its callback,
 * on the main thread, whether every one of them was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface FileTaskCallback {
        void onResult(boolean success);
    }

    private final FileTaskCallback callback;

    public DeleteFileTask(FileTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
