/*
 * Restyles an activity with a dark navy background on the window, system bars and content view,
 * then walks the content tree recursively to recolor text. Any exception is swallowed by
 * runCatching without logging.
 */
package app.telnetia.ui

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

object TelnetiaNoConfusionUi {
    @JvmStatic
    fun apply(activity: Activity?) {
        if (activity == null) return
        runCatching {
            val bg = Color.rgb(6, 16, 31)
            activity.window?.decorView?.setBackgroundColor(bg)
            activity.window?.statusBarColor = bg
            activity.window?.navigationBarColor = bg
            val content = activity.window?.decorView?.findViewById<ViewGroup>(android.R.id.content)
            content?.setBackgroundColor(bg)
            polish(content)
        }
    }

    private fun polish(view: View?) {
        if (view == null) return
        if (view is TextView) {
            // Only pure black or dark gray text becomes white; other colors keep their value.
            if (view.currentTextColor == Color.BLACK || view.currentTextColor == Color.DKGRAY) view.setTextColor(Color.WHITE)
        }
        // Button extends TextView, so a button also passes the check above and then always ends
        // with white text.
        if (view is Button) {
            view.isAllCaps = false
            view.setTextColor(Color.WHITE)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) polish(view.getChildAt(i))
    }
}
