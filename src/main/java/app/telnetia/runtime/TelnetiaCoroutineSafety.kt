package app.telnetia.runtime

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import java.util.concurrent.CancellationException

/**
 * Central CoroutineExceptionHandler and shared scope for coroutines launched
 * from the UI.
 */
object TelnetiaCoroutineSafety {

    /**
     * Build a CoroutineExceptionHandler that maps the error, logs it, reports it
     * as non-fatal and forwards the UiError to the supplied callback.
     * Cancellations are ignored.
     */
    @JvmStatic
    fun handler(
        label: String,
        onError: ((TelnetiaErrorMapper.UiError) -> Unit)? = null
    ): CoroutineContext = CoroutineExceptionHandler { _, t ->
        if (t is CancellationException) return@CoroutineExceptionHandler
        // Called only for uncaught failures of launch-started coroutines in this context.
        val err = TelnetiaErrorMapper.map(t)
        Log.w(TAG, "[$label] ${err.code}: ${err.technicalReason}")
        // Runs before the callback, so an onError that throws cannot skip the report.
        TelnetiaCrashGuard.captureNonFatal(t, label)
        onError?.invoke(err)
    }

    private const val TAG = "TelnetiaCoroutineSafety"

    /**
     * Shared scope on Main.immediate. Backed by SupervisorJob so a child
     * failure does *not* cancel siblings.
     */
    @JvmStatic
    val appScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + handler("appScope")
    )
}
