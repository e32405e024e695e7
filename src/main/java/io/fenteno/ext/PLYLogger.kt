/*
 * Writes SDK messages to Android's log under the tag "Fenteno", with one method per level. Each
 * method accepts an optional throwable so that its stack trace is logged too.
 */
package io.fenteno.ext

import android.util.Log

object PLYLogger {
    private const val TAG = "Fenteno"

    fun d(message: String, throwable: Throwable? = null) {
        Log.d(TAG, message, throwable)
    }

    fun i(message: String, throwable: Throwable? = null) {
        Log.i(TAG, message, throwable)
    }

    fun w(message: String, throwable: Throwable? = null) {
        Log.w(TAG, message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }

    /** Timing traces of the SDK itself, at verbose level. */
    fun internalLog(message: String) {
        Log.v(TAG, message)
    }
}
