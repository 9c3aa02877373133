/*
 * Base task with no parameters, progress or result. Subclasses override doInBackground and
 * onPostExecute and start the task with startTask, which on Honeycomb and later runs tasks in
 * parallel on the thread pool instead of one after another.
 */
package fr.bramerel.id.idpro.utils;

import android.os.AsyncTask;
import android.os.Build;

public class APAsyncTask extends AsyncTask<Void, Void, Void> {

    public void startTask() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            this.execute();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }
}
