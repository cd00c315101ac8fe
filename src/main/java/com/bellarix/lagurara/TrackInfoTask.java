package com.bellarix.lagurara;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. A cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
