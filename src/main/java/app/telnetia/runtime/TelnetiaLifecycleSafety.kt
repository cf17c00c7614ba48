/*
 * Guards UI work against Activities and Fragments that are finishing, destroyed or detached. The
 * isAlive checks let callers skip work on dead hosts. safeCommit builds and commits a fragment
 * transaction, reporting IllegalStateException as false. The debounced click extension drops taps
 * that arrive too soon after the last accepted one.
 */
package app.telnetia.runtime

import android.app.Activity
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

object TelnetiaLifecycleSafety {

    private const val DEFAULT_DEBOUNCE_MS = 600L

    @JvmStatic
    fun isAlive(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    @JvmStatic
    fun isAlive(fragment: Fragment?): Boolean =
        fragment != null && fragment.isAdded && !fragment.isRemoving && fragment.context != null

    @JvmStatic
    fun safeCommit(fm: FragmentManager?, block: (FragmentTransaction) -> Unit): Boolean {
        if (fm == null || fm.isDestroyed) return false
        return try {
            val tx = fm.beginTransaction()
            block(tx)
            // Once state is saved, commit() would throw; commitAllowingStateLoss proceeds, but the
            // change can be lost if the activity is restored.
            if (fm.isStateSaved) {
                tx.commitAllowingStateLoss()
            } else {
                tx.commit()
            }
            true
        } catch (t: IllegalStateException) {
            false
        }
    }

    /**
     * Click listener with explicit throttling semantics.
     *
     * Guarantees:
     * - Ignores repeated taps within [debounceMs] (monotonic time source).
     * - No navigation/business-logic coupling; forwards click to caller action.
     */
    @JvmStatic
    fun View.setOnDebouncedClickListener(
        debounceMs: Long = DEFAULT_DEBOUNCE_MS,
        action: (View) -> Unit,
    ) {
        setOnClickListener(
            object : View.OnClickListener {
                // Each listener keeps its own state; starting at 0 lets the first tap through once
                // uptime exceeds debounceMs.
                private var lastTap: Long = 0L

                override fun onClick(v: View) {
                    val now = SystemClock.elapsedRealtime()
                    // With 600 ms, taps at 1000, 1500 and 1700 give accept, ignore, accept,
                    // because the window is measured from the last accepted tap.
                    if (now - lastTap < debounceMs) return
                    lastTap = now
                    action(v)
                }
            },
        )
    }
}
