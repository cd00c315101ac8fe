/*
 * Runs File.delete on the first path on the AsyncTask background thread, then hands the boolean
 * result to the listener on the main thread in onPostExecute.
 */
package com.bellarix.lagurara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public DeleteFileTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used. delete returns false for a missing file, and removes a directory
        // only if it is empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        listener.onDeleteResult(deleted);
    }
}
