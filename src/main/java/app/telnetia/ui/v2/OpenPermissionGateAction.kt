/*
 * Action that starts PermissionGateActivity from the captured context.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.content.Intent

private class OpenPermissionGateAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(context, PermissionGateActivity::class.java))
    }
}
