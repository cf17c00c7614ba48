package app.telnetia.runtime

import android.app.Activity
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
            // commit() would throw once state is saved. This commit may be lost if the state is
            // restored.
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
}
