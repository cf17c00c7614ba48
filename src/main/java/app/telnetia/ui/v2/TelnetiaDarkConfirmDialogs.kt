/*
 * Builds, in code, a dark rounded dialog that asks whether to cancel active processing.
 * cancelProcessing stacks a title, a body and a right-aligned row of two buttons. The private
 * label, button and round helpers style these views, and dp converts their sizes to pixels. Only
 * the danger button runs the caller's callback, and it dismisses the dialog first.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

object TelnetiaDarkConfirmDialogs {
    /**
     * Nothing but the Cancel jobs button calls onCancelJobs; Keep processing and any other
     * dismissal leave the jobs alone.
     */
    fun cancelProcessing(activity: Activity, onCancelJobs: () -> Unit) {
        val dialog = Dialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 22), dp(activity, 20), dp(activity, 22), dp(activity, 18))
            // Dark fill with a 24dp corner radius and a blue outline; the transparent window
            // background set below lets these rounded corners show.
            background = round(Color.rgb(3, 14, 34), dp(activity, 24), Color.rgb(32, 103, 255))
        }
        root.addView(label(activity, "Cancel active processing?", 22f, Color.WHITE, true))
        root.addView(label(activity, "Active jobs will stop locally. Reserved credits should be released if the server has not charged them yet.", 15f, Color.rgb(184, 199, 224), false).apply { setPadding(0, dp(activity, 12), 0, dp(activity, 12)) })
        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        actions.addView(button(activity, "Keep processing", false) { dialog.dismiss() })
        // The dialog is dismissed before onCancelJobs runs, so it is already closing when the
        // caller's work starts.
        actions.addView(button(activity, "Cancel jobs", true) { dialog.dismiss(); onCancelJobs() })
        root.addView(actions)
        // A transparent window background stops the default dialog frame from showing behind the
        // rounded root; the show listener applies it again.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(root)
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is 88% of the screen width, truncated: a 1080 px screen gives 950.4, so 950
            // px. Height wraps the content.
            dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.88f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }
    /**
     * Text size is in sp; a line-spacing multiplier of 1.08 adds 8% to each line's height.
     */
    private fun label(a: Activity, textValue: String, sp: Float, color: Int, bold: Boolean) = TextView(a).apply { text = textValue; textSize = sp; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD; setLineSpacing(0f, 1.08f) }
    /**
     * Buttons are clickable TextViews. Danger gives a red fill with a pink outline, otherwise a
     * navy fill with a blue outline. The 10dp left margin spaces the buttons apart in the row.
     */
    private fun button(a: Activity, textValue: String, danger: Boolean, click: () -> Unit) = TextView(a).apply { text = textValue; gravity = Gravity.CENTER; textSize = 14.5f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE); setPadding(dp(a, 16), dp(a, 11), dp(a, 16), dp(a, 11)); background = round(if (danger) Color.rgb(171, 44, 62) else Color.rgb(8, 33, 75), dp(a, 18), if (danger) Color.rgb(255, 96, 116) else Color.rgb(31, 126, 255)); layoutParams = LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(a, 10) }; setOnClickListener { click() } }
    /**
     * Radius arrives already in pixels, while the stroke is a fixed 1 pixel that is not scaled by
     * density.
     */
    private fun round(color: Int, radius: Int, stroke: Int) = GradientDrawable().apply { setColor(color); cornerRadius = radius.toFloat(); setStroke(1, stroke) }
    /**
     * Multiplies dp by screen density and truncates: 22dp at density 2.75 is 60.5, giving 60 px.
     */
    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()
}
