/*
 * Starts the activity class held in the pair when invoked, launching through the fragment.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

internal class HomeDeckLaunch(
    private val fragment: Fragment,
    private val c: Context,
    private val pair: Pair<String, Class<out Activity>>,
) : Function0<Unit> {
    override fun invoke() {
        // Fragment.startActivity throws if the fragment is no longer attached to its host, so this
        // must run while it is attached.
        fragment.startActivity(Intent(c, pair.second))
    }
}
