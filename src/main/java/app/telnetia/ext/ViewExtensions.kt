package app.telnetia.ext

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import app.telnetia.ui.util.V2Anim

/*
 * Small View extensions shared by the home cards and the bottom navigation, so the callers can
 * write `view.gone()` or `tab.bouncePress()` instead of repeating the same few lines.
 */

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/** A light tap vibration; views with haptics switched off by the system stay silent. */
fun View.hapticTap() {
    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}

/** Press bounce (1 → 0.96 → 1), the same motion as the V2 cards. */
fun View.bouncePress() {
    V2Anim.pressBounce(this)
}

/** Click listener that gives the tap its haptic and bounce before running [action]. */
fun View.onClickWithHaptic(action: () -> Unit) {
    setOnClickListener {
        hapticTap()
        bouncePress()
        action()
    }
}

/**
 * Entrance animation: the visible children of a group rise 24dp into place one after another, 80 ms
 * apart (a plain view rises by itself). Views stay opaque and keep their visibility, so a child
 * hidden with [gone] stays hidden.
 */
fun View.fadeUpStaggered() {
    // A card inflated into itself wraps its layout in single-child frames; stagger the first group
    // that holds more than one child.
    var target = this as? ViewGroup
    while (target != null && target.childCount == 1 && target.getChildAt(0) is ViewGroup) {
        target = target.getChildAt(0) as ViewGroup
    }
    val views = if (target == null || target.childCount == 0) listOf(this)
    else (0 until target.childCount).map { target.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
    val rise = 24f * resources.displayMetrics.density
    views.forEachIndexed { i, v ->
        v.translationY = rise
        v.animate().translationY(0f).setDuration(350L).setStartDelay(i * 80L)
            .setInterpolator(DecelerateInterpolator()).start()
    }
}
