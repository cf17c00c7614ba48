/*
 * Runs a one-time guided tour over an Activity and remembers in SharedPreferences whether it has
 * been finished. show puts a CoachMarkOverlay on the window's decor view with a tooltip card at
 * the bottom, then walks the steps in order. Each step highlights the view found by its id and
 * fills in the card. Pressing the button or tapping the overlay fades the card out and advances.
 * After the last step the overlay is removed and markDone stores the flag that shouldShow reads.
 */
package app.telnetia.ui.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

object CoachMarks {
    private const val PREF = "telnetia_onboarding"
    private const val KEY_DONE = "v2_tour_done"

    /** True until the tour has been completed. */
    fun shouldShow(ctx: Context): Boolean =
        !ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)

    fun markDone(ctx: Context) {
        // apply() writes asynchronously; shouldShow in the same process still sees the new value
        // at once.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_DONE, true).apply()
    }

    /** Clears the completed flag so the tour shows again. */
    fun reset(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_DONE, false).apply()
    }

    /**
     * targetId is looked up with findViewById in the Activity passed to show.
     */
    data class Step(val targetId: Int, val title: String, val body: String)

    fun show(activity: Activity, steps: List<Step>) {
        val root = activity.window.decorView as ViewGroup
        val overlay = CoachMarkOverlay(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        /**
         * Adding to the decor view places the overlay above all Activity content, so it takes
         * every touch while the tour runs.
         */
        root.addView(overlay)

        val tooltip = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 36, 48, 36)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1E293B"))
                cornerRadius = 28f
                setStroke(2, Color.parseColor("#3B82F6"))
            }
            elevation = 16f
        }
        val titleTv = TextView(activity).apply {
            setTextColor(Color.WHITE); textSize = 18f; setTypeface(typeface, Typeface.BOLD)
        }
        val bodyTv = TextView(activity).apply {
            setTextColor(Color.parseColor("#94A3B8")); textSize = 14f
            setPadding(0, 16, 0, 0)
        }
        val footer = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, 24, 0, 0)
            gravity = Gravity.END
        }
        val stepTv = TextView(activity).apply {
            setTextColor(Color.parseColor("#64748B")); textSize = 12f
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val nextBtn = TextView(activity).apply {
            setTextColor(Color.WHITE); textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            setPadding(40, 20, 40, 20)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#3B82F6"))
                cornerRadius = 24f
            }
        }
        footer.addView(stepTv); footer.addView(nextBtn)
        tooltip.addView(titleTv); tooltip.addView(bodyTv); tooltip.addView(footer)

        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
            // Pins the card to the bottom edge, 200px up, whichever view is being spotlighted.
            setMargins(48, 0, 48, 200)
        }
        tooltip.layoutParams = lp
        overlay.addView(tooltip)

        /**
         * Shared by renderStep and both click listeners through the closure; it is the only tour
         * state.
         */
        var index = 0
        fun renderStep() {
            // Also covers an empty steps list: the overlay is removed and the tour is marked done
            // on the first call.
            if (index >= steps.size) {
                root.removeView(overlay)
                markDone(activity)
                return
            }
            val s = steps[index]
            val target = activity.findViewById<View>(s.targetId)
            // Skips steps whose view is not in the current layout by recursing to the next index;
            // if every target is missing, this ends in the finish branch above.
            if (target == null) { index++; return renderStep() }
            // Posting defers measuring until the target has been laid out, so getLocationInWindow
            // and the width and height used in spotlight are current.
            target.post {
                overlay.spotlight(target)
                titleTv.text = s.title
                bodyTv.text = s.body
                // Example: with 3 steps, index 0 shows "1 of 3" and "Next", and index 2 shows "3
                // of 3" and "Got it".
                stepTv.text = "${index + 1} of ${steps.size}"
                nextBtn.text = if (index == steps.size - 1) "Got it" else "Next"
                tooltip.alpha = 0f; tooltip.translationY = 32f
                tooltip.animate().alpha(1f).translationY(0f).setDuration(280).start()
            }
        }

        nextBtn.setOnClickListener {
            V2Anim.pressBounce(it)
            // The index moves only in withEndAction, after the 180ms fade-out finishes, so the new
            // text never appears on a card that is still visible.
            tooltip.animate().alpha(0f).translationY(32f).setDuration(180).withEndAction {
                index++; renderStep()
            }.start()
        }
        overlay.setOnClickListener {
            // Tapping the overlay advances too
            tooltip.animate().alpha(0f).translationY(32f).setDuration(180).withEndAction {
                index++; renderStep()
            }.start()
        }
        renderStep()
    }
}
