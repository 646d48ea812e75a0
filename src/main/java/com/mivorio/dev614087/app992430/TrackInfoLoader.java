package com.mivorio.dev614087.app992430;

import android.os.AsyncTask;

/**
 * The common type of the track information lookups, so that a screen holds and cancels whichever
 * one runs. Each delivers its result in onPostExecute, so nothing arrives after cancel(true).
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
