package app.telnetia.ui.util

import android.os.SystemClock
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast

import app.telnetia.util.SilentCatch

import java.util.WeakHashMap

/**
 * Click attachment that keeps taps from being dropped silently.
 *
 * SafeClick puts every hooked view into a known-good state on every
 * call AND wraps the action in a try/catch with a user-visible Toast on
 * failure. Goals:
 *
 * 1. Force `isClickable + isFocusable = true` regardless of XML or
 *    earlier state
 * 2. Set the listener again on each call — idempotent, so re-attaching
 *    on state change is safe
 * 3. Wrap the user action in a try/catch — if the lambda throws, the
 *    user sees a Toast instead of a silent no-op
 * 4. Debounce per-view to 600ms — keeps double-fires + haptic-spam at bay
 * 5. Fire haptic immediately on click for instant tactile confirmation
 */
object SafeClick {

    private const val DEBOUNCE_MS = 600L
    /**
     * WeakHashMap keys let an entry go once its view is collected. The map is unsynchronized and
     * is only touched inside click listeners, which run on the main thread.
     */
    private val lastClick = WeakHashMap<View, Long>()

    /**
     * Attach a click handler. Forces the view into clickable + focusable
     * state. Call freely from any code path — idempotent.
     */
    fun apply(view: View?, onClick: (View) -> Unit) {
        view ?: return
        // Force the view to be a real touchable. Some views (text labels
        // inflated as `<TextView>`) default to non-clickable.
        view.isClickable = true
        view.isFocusable = true

        // Replaces any earlier click listener, so repeated apply calls leave exactly one handler.
        // The debounce time is kept per view, not per call.
        view.setOnClickListener { v ->
            // Per-view debounce
            val now = SystemClock.uptimeMillis()
            // Taps at 1000 and 1400 ms: the second is dropped (400 < 600). A tap at 1700 passes,
            // because only accepted taps reset the window.
            val prev = lastClick[v] ?: 0L
            if (now - prev < DEBOUNCE_MS) return@setOnClickListener
            // Stamped before the action runs, so an action that throws still starts the debounce
            // window.
            lastClick[v] = now

            // Immediate haptic, before any routing work
            runCatching {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }.onFailure { SilentCatch.record(it) }

            // Run the user action with full exception safety. A throw here
            // surfaces a Toast instead of failing silently.
            try {
                onClick(v)
            } catch (t: Throwable) {
                Log.e("SafeClick", "route failed", t)
                runCatching {
                    Toast.makeText(
                        v.context,
                        "Couldn't open — try again",
                        Toast.LENGTH_SHORT,
                    ).show()
                }.onFailure { SilentCatch.record(it) }
            }
        }
    }
}
