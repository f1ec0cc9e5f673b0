package com.pelvitix.henriqueejulianooffline;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: the screens hold one in a field and stop it with cancel(true).
 * Results reach the listeners in onPostExecute, on the main thread, and never after a cancel.
 */
abstract class BlinkController<P, R> extends AsyncTask<P, Void, R> {
}
