/*
 * Adds press feedback to views that already react to clicks. A tag records that a view has been
 * handled, so repeat calls do nothing. Views without a background get the theme's selectable
 * background. A touch listener plays a haptic tick and shrinks the view on press, then restores
 * its scale on release. The recursive variant walks a view tree and counts the views it handled.
 */
package app.telnetia.ui.util

import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.SeekBar

import androidx.recyclerview.widget.RecyclerView

import app.telnetia.R

/**
 * Premium tap feedback for normal clickable surfaces.
 *
 * This is intentionally cheap and low-risk:
 * - it only touches views that are already clickable or have listeners
 * - it skips editable/scrollable/list-bearing views
 * - it gives scale + ripple + haptic feedback without changing routing
 */

private val View.isPremiumTapFeedbackEligible: Boolean
    get() {
        // If nothing would react to the tap, feedback would only mislead, so these views are
        // rejected.
        if (!isClickable && !hasOnClickListeners()) return false
        return this !is EditText &&
            this !is RecyclerView &&
            this !is ScrollView &&
            this !is HorizontalScrollView &&
            this !is AbsListView &&
            this !is AdapterView<*> &&
            this !is SeekBar
    }

fun View.installTapFeedback(): Boolean {
    // The tag must equal true, so a missing or other tag counts as not installed; this stops a
    // second listener or background being applied.
    if (getTag(R.id.tap_feedback_installed) == true) return false
    if (!isPremiumTapFeedbackEligible) return false

    setTag(R.id.tap_feedback_installed, true)

    // An existing background is kept untouched; only bare views receive the ripple.
    if (background == null) {
        val value = TypedValue()
        context.theme.resolveAttribute(
            android.R.attr.selectableItemBackground,
            value,
            true,
        )
        // A resourceId of 0 means the attribute resolved to no resource, so the background stays
        // null.
        if (value.resourceId != 0) setBackgroundResource(value.resourceId)
    }

    setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                v.animate().cancel()
                v.animate()
                    .scaleX(0.965f)
                    .scaleY(0.965f)
                    .setDuration(70L)
                    .start()
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                v.animate().cancel()
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(130L)
                    .start()
            }
        }
        // Returning false leaves the event unconsumed, so the view's normal click handling still
        // runs after the animation starts.
        false
    }
    return true
}

fun View.installTapFeedbackRecursively(): Int {
    // For example, a non-clickable layout with two eligible buttons returns 0 for itself plus 1 +
    // 1, giving 2.
    var count = if (installTapFeedback()) 1 else 0
    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            count += getChildAt(i).installTapFeedbackRecursively()
        }
    }
    return count
}
