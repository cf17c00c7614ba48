/*
 * Counts a TextView from one integer to another, rewriting its text on every animation frame with
 * the prefix and suffix around the current value.
 */
package app.telnetia.util

import android.animation.ValueAnimator
import android.widget.TextView

object CounterTick {
    fun animate(tv: TextView, from: Int = 0, to: Int, durationMs: Long = 600, prefix: String = "", suffix: String = "") {
        ValueAnimator.ofInt(from, to).apply {
            duration = durationMs
            addUpdateListener { tv.text = "$prefix${it.animatedValue}$suffix" }
            start()
        }
    }
}
