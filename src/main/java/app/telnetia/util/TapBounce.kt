/*
 * Gives a view a press-shrink and release-overshoot scale animation through a touch listener.
 */
package app.telnetia.util

import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator

object TapBounce {
    fun apply(v: View) {
        v.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(120).start()
                }
                // Cancel is handled as well, so a gesture that leaves the view still restores its
                // full size.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.animate().scaleX(1f).scaleY(1f)
                        .setDuration(150)
                        .setInterpolator(OvershootInterpolator(2f))
                        .start()
                }
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            false
        }
    }
}
