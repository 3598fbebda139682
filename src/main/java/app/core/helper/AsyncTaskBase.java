package app.core.helper;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks. Subclasses override the AsyncTask steps; the nested
 * AsyncTask.Status serves as AsyncTaskBase.Status.
 */
public abstract class AsyncTaskBase<P, Pr, R> extends AsyncTask<P, Pr, R> {
}
