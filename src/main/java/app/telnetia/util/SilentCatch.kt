/*
 * Logs a swallowed throwable's class name and message at debug level.
 */
package app.telnetia.util

import android.util.Log

object SilentCatch {
    private const val TAG = "TelnetiaIgnored"

    fun record(t: Throwable) {
        Log.d(TAG, "${t::class.java.simpleName}: ${t.message ?: "ignored"}")
    }
}
