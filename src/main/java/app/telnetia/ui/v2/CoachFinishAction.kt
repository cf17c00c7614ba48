/*
 * Closes the held activity when invoked, as a no-argument callback.
 */
package app.telnetia.ui.v2

import android.app.Activity

internal class CoachFinishAction(
    private val activity: Activity,
) : Function0<Unit> {
    override fun invoke() {
        activity.finish()
    }
}
