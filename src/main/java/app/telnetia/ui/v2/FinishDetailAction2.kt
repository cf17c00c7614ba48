/*
 * Action that finishes the Activity it was built with.
 */
package app.telnetia.ui.v2

import android.app.Activity

private class FinishDetailAction2(private val activity: Activity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
