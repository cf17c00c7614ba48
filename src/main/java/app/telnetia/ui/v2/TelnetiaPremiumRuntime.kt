/*
 * Gives Android activities their V2 look and entrance motion. installWindow sets the system bar
 * colors, then posts applyToRoot onto the content view. applyToRoot turns off clipping across the
 * whole view tree and fades and slides in card views, found by an id prefix or a tag. Each card is
 * marked with a view tag, so repeated calls animate it only once. The drawable factories build a
 * new GradientDrawable on every call, and premiumLinearCard sets the card tag so collectCards
 * finds it. attachBreathing starts a scale pulse that attachBreathingLoop repeats until the view
 * leaves its window.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.telnetia.R

/**
 * UI runtime polish for the V2 surface: window colors, card reveal animations
 * and premium drawables, built on plain Android view APIs.
 */
object TelnetiaPremiumRuntime {
    /**
     * The product is truncated, not rounded: 18 at density 2.75 gives 49.5, which becomes 49 px.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun installWindow(activity: Activity) {
        // Any failure while setting the window colors is swallowed, so the card reveal below still
        // gets scheduled.
        try {
            activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.v2_bg_top)
            activity.window.navigationBarColor = ContextCompat.getColor(activity, R.color.v2_bg_bottom)
            if (Build.VERSION.SDK_INT >= 28) {
                // The divider color property only exists from API 28 on, and 0 makes the divider
                // fully transparent.
                activity.window.navigationBarDividerColor = 0
            }
        } catch (_: Throwable) {
        }

        val root = activity.findViewById<View>(android.R.id.content)
        // Posting defers the tree walk until the content view's message queue runs it, after the
        // work already queued there.
        root?.post { applyToRoot(root) }
    }

    fun applyToRoot(root: View?) {
        if (root == null) return
        // With clipping off, cards that are offset or scaled by the animations are not cut off at
        // their parents' edges.
        disableClipping(root)
        revealPremiumChildren(root)
    }

    private fun disableClipping(view: View) {
        if (view is ViewGroup) {
            view.clipChildren = false
            view.clipToPadding = false
            for (index in 0 until view.childCount) {
                disableClipping(view.getChildAt(index))
            }
        }
    }

    fun revealPremiumChildren(root: View) {
        val group = root as? ViewGroup ?: return
        val cards = ArrayList<View>()
        collectCards(group, cards)

        // Only the first 18 cards in depth-first order are animated, each starting 32 ms after the
        // previous one, so index 17 starts at 544 ms and ends at 804 ms. Already-revealed cards
        // still take up an index and so delay the cards after them.
        cards.take(18).forEachIndexed { index, view ->
            if (view.getTag(R.id.telnetia_premium_revealed_tag) == true) return@forEachIndexed
            // The tag is set before the animation starts, so a second call made during the
            // animation skips this view.
            view.setTag(R.id.telnetia_premium_revealed_tag, true)
            view.alpha = 0f
            view.translationY = dp(view.context, 18).toFloat()
            view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay((index * 32L))
                .setDuration(260L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    /**
     * The walk is depth-first pre-order and keeps descending past a match, so a card nested inside
     * another card is collected too.
     */
    private fun collectCards(group: ViewGroup, out: MutableList<View>) {
        for (index in 0 until group.childCount) {
            val child = group.getChildAt(index)
            // getResourceEntryName throws for ids that are not in the resources, such as generated
            // ids. Those views fall back to the empty name and are recognized only through the
            // tag.
            val idName = runCatching {
                if (child.id != View.NO_ID) child.resources.getResourceEntryName(child.id) else ""
            }.getOrDefault("")
            val isCard = idName.startsWith("v2_card") || child.tag == "telnetia_premium_card"
            if (isCard) out.add(child)
            if (child is ViewGroup) collectCards(child, out)
        }
    }

    /**
     * The corner radius is in raw pixels, not dp.
     */
    fun premiumCardDrawable(): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(0xEE0B172A.toInt(), 0xEE0F2342.toInt(), 0xEE111827.toInt())
    ).apply {
        cornerRadius = 26f
        setStroke(1, 0x6636D1FF)
    }

    fun glassDrawable(): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(0xAA162541.toInt(), 0x99101C33.toInt(), 0xAA0B172A.toInt())
    ).apply {
        cornerRadius = 22f
        setStroke(1, 0x443B82F6)
    }

    /**
     * A 999 px radius is capped at half the shorter side, which gives a pill shape on typical
     * button sizes.
     */
    fun gradientButtonDrawable(): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(0xFF2F80FF.toInt(), 0xFF49C7FF.toInt(), 0xFFA855F7.toInt())
    ).apply { cornerRadius = 999f }

    /**
     * The overlay appears first, and the 140 ms delay gives it time to draw before the next
     * activity starts. hide runs even when startActivity throws.
     */
    fun launchWithProgress(activity: Activity?, intent: Intent, message: String = "Opening Telnetia intelligence…") {
        if (activity == null) return
        val progress = TelnetiaProgressOverlay.show(activity, message)
        activity.findViewById<View>(android.R.id.content)?.postDelayed({
            try { activity.startActivity(intent) } catch (_: Throwable) {}
            TelnetiaProgressOverlay.hide(progress)
        }, 140L)
    }

    fun attachBreathing(view: View) {
        // This guard keeps a view to one pulse loop, because the tag is never cleared.
        if (view.getTag(R.id.telnetia_premium_breathing_tag) == true) return
        view.setTag(R.id.telnetia_premium_breathing_tag, true)
        // One cycle scales up by 1.8% over 900 ms and back over 900 ms, about 1.8 s in total,
        // before handing off to the loop.
        val animator = view.animate()
            .scaleX(1.018f)
            .scaleY(1.018f)
            .setDuration(900L)
            .withEndAction {
                view.animate().scaleX(1f).scaleY(1f).setDuration(900L).withEndAction {
                    attachBreathingLoop(view)
                }.start()
            }
        animator.start()
    }

    // Keeps pulsing while the view is still attached to a window.
    private fun attachBreathingLoop(view: View) {
        // Detachment is only checked when a cycle starts, so a cycle already running finishes
        // before the loop ends.
        if (view.windowToken == null) return
        view.animate().scaleX(1.018f).scaleY(1.018f).setDuration(900L).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(900L).withEndAction {
                attachBreathingLoop(view)
            }.start()
        }.start()
    }

    fun premiumLinearCard(context: Context, vertical: Boolean = true): LinearLayout = LinearLayout(context).apply {
        // This tag string must match the one collectCards checks, or the card will not be
        // revealed.
        tag = "telnetia_premium_card"
        orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        clipChildren = false
        clipToPadding = false
        background = premiumCardDrawable()
        setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16))
    }
}
