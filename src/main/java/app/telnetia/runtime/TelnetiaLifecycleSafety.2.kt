package app.telnetia.runtime

import android.os.SystemClock
import android.view.View

/**
 * Click listener with explicit throttling semantics.
 *
 * Guarantees:
 * - Ignores repeated taps within [debounceMs] (monotonic time source).
 * - No navigation/business-logic coupling; forwards click to caller action.
 */
fun View.setOnDebouncedClickListener(
    debounceMs: Long = 600L,
    action: (View) -> Unit,
) {
    setOnClickListener(
        object : View.OnClickListener {
            // Each call builds a new listener, so every view keeps its own tap timer.
            private var lastTap: Long = 0L

            override fun onClick(v: View) {
                val now = SystemClock.elapsedRealtime()
                // elapsedRealtime ignores wall-clock changes. A dropped tap does not move lastTap,
                // so the window always runs from the last accepted tap.
                if (now - lastTap < debounceMs) return
                lastTap = now
                action(v)
            }
        },
    )
}
