/*
 * Renames the pool thread running the task so that the concrete class's simple name appears in
 * thread dumps and logs.
 */
package nz.co.meldavia.android.service;

import android.os.AsyncTask;

/**
 * An {@link AsyncTask} that names its worker thread after the task class. Subclasses call
 * {@code super.doInBackground(params)} first.
 */
public class JSANamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @Override
    protected Result doInBackground(Params... params) {
        Thread.currentThread().setName("AsyncTask [" + getClass().getSimpleName() + "]");
        // Returns null. The name is never restored, so the reused pool thread keeps it until
        // another task renames it.
        return null;
    }
}
