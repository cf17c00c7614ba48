/*
 * Activity that supplies R.layout.v2_activity_followup through its layoutRes override. After the
 * base onCreate, it runs the same two guarded startup calls as the studio screen and then passes
 * itself to TelnetiaImageSpecUi.renderFollowup.
 */
package app.telnetia.ui.v2

import android.os.Bundle

import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix

class FollowupV2Activity : BaseV2Activity() {
    override fun layoutRes(): Int = R.layout.v2_activity_followup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Best effort: failures here must not block the screen.
        try {
            TelnetiaUxRuntimeFix.applySafeSystemBars(this)
        } catch (e: Throwable) {
        }
        try {
            TelnetiaPushRegistrar.registerNow(this)
        } catch (e: Throwable) {
        }
        TelnetiaImageSpecUi.renderFollowup(this)
    }
}
