/*
 * Shows a fixed toast about a saved follow-up reminder when invoked.
 */
package app.telnetia.ui.v2

import android.app.Activity

internal class FollowupToast(
    private val c: Activity,
) : Function0<Unit> {
    override fun invoke() {
        TelnetiaImageSpecUi.toast(c, "Reminder action saved for follow-up review")
    }
}
