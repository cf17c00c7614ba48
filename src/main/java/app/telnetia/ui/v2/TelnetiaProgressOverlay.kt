package app.telnetia.ui.v2

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A short "working…" cover over the current screen while the next one opens: a dimmed layer with
 * a spinner and a message, laid on the activity's content view. [show] returns the layer (null
 * when the activity has no content view yet) and [hide] takes it off again.
 */
object TelnetiaProgressOverlay {

    fun show(activity: Activity, message: String): View? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(ProgressBar(activity).apply { isIndeterminate = true })
            addView(TextView(activity).apply {
                text = message
                textSize = 15f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(0, V2Ui.dp(activity, 12), 0, 0)
            })
        }
        val layer = FrameLayout(activity).apply {
            setBackgroundColor(Color.parseColor("#99020817"))
            // Takes the touches, so the screen below is not tapped twice while the next one opens.
            isClickable = true
            addView(box, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ))
        }
        content.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return layer
    }

    fun hide(handle: View?) {
        val layer = handle ?: return
        (layer.parent as? ViewGroup)?.removeView(layer)
    }
}
