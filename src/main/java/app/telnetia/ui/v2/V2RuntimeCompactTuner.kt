/*
 * Shrinks an already built screen by walking its view tree and scaling large padding, margins,
 * fixed sizes, minimum heights and text sizes down in stepped tiers. apply(Activity) starts from
 * the window's decor view and repeats the walk twice after short delays. apply(View) recurses
 * depth-first, parent before children, and hands each view to compactView, which passes text work
 * to compactText. The weak-keyed appliedViews set is shared by every pass, so later passes only
 * reach views not seen before.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.graphics.Typeface
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.roundToInt

/**
 * Runtime compact-layout tuner for screens.
 *
 * It runs after a screen is created and scales large padding, margins, sizes and text sizes
 * across the view tree. Each view is tuned at most once.
 */
object V2RuntimeCompactTuner {
    /**
     * Set of already tuned views backed by weak keys, so it does not keep views that have left the
     * screen alive.
     */
    private val appliedViews = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    fun apply(activity: Activity) {
        // Without a window there is nothing to tune, so the call returns without scheduling the
        // reruns.
        val root = activity.window?.decorView ?: return
        apply(root)
        // Re-run after layout so views added late are tuned too.
        root.postDelayed({ apply(root) }, 160L)
        root.postDelayed({ apply(root) }, 520L)
    }

    fun apply(root: View?) {
        root ?: return
        compactView(root)
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) {
                apply(root.getChildAt(index))
            }
        }
    }

    private fun compactView(view: View) {
        // add returns false when the view is already in the set, which stops every tier from
        // shrinking the same view again on a later pass.
        if (!appliedViews.add(view)) return
        val metrics = view.resources.displayMetrics
        // Each side goes through compactPadding; e.g. 100px at density 2 is 50dp, falls in the
        // 48dp tier and becomes 40dp, i.e. 80px.
        val newLeft = compactPadding(view.paddingLeft, metrics.density)
        val newTop = compactPadding(view.paddingTop, metrics.density)
        val newRight = compactPadding(view.paddingRight, metrics.density)
        val newBottom = compactPadding(view.paddingBottom, metrics.density)
        if (newLeft != view.paddingLeft || newTop != view.paddingTop || newRight != view.paddingRight || newBottom != view.paddingBottom) {
            view.setPadding(newLeft, newTop, newRight, newBottom)
        }

        val params = view.layoutParams
        // Views whose params carry no margins also keep their height and width untouched.
        if (params is ViewGroup.MarginLayoutParams) {
            params.leftMargin = compactMargin(params.leftMargin, metrics.density)
            params.topMargin = compactMargin(params.topMargin, metrics.density)
            params.rightMargin = compactMargin(params.rightMargin, metrics.density)
            params.bottomMargin = compactMargin(params.bottomMargin, metrics.density)
            // MATCH_PARENT and WRAP_CONTENT are negative constants, so only explicit heights above
            // 88dp are cut to 86%.
            if (params.height > metrics.dpToPx(88)) {
                params.height = (params.height * 0.86f).roundToInt()
            }
            // Only fixed widths strictly between 96dp and 180dp shrink by 10%; wider widths and
            // the special negative values stay.
            if (params.width > metrics.dpToPx(96) && params.width < metrics.dpToPx(180)) {
                params.width = (params.width * 0.90f).roundToInt()
            }
            // Assigning the params back makes the view request a new layout, so the changed
            // margins and sizes take effect.
            view.layoutParams = params
        }

        if (view is TextView) {
            compactText(view)
        }
        if (view is Button) {
            view.minHeight = minOf(view.minHeight, metrics.dpToPx(48))
            view.minimumHeight = minOf(view.minimumHeight, metrics.dpToPx(48))
            view.includeFontPadding = false
        }

        // Runs after the Button cap, so a button at 48dp or less keeps its minimum; for other
        // views a minimum above 96dp becomes 78dp and one above 72dp becomes 64dp.
        view.minimumHeight = when {
            view.minimumHeight > metrics.dpToPx(96) -> metrics.dpToPx(78)
            view.minimumHeight > metrics.dpToPx(72) -> metrics.dpToPx(64)
            else -> view.minimumHeight
        }
    }

    private fun compactText(textView: TextView) {
        val metrics = textView.resources.displayMetrics
        // Converts pixels back to sp with the font scale applied; e.g. 40sp falls in the 38sp tier
        // and becomes 31sp, while anything under 18sp stays.
        val currentSp = textView.textSize / metrics.scaledDensity
        val compactSp = when {
            currentSp >= 42f -> 33f
            currentSp >= 38f -> 31f
            currentSp >= 34f -> 29f
            currentSp >= 30f -> 26f
            currentSp >= 26f -> 23f
            currentSp >= 23f -> 20f
            currentSp >= 20f -> 18f
            currentSp >= 18f -> 16f
            else -> currentSp
        }
        if (compactSp < currentSp) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, compactSp)
        }
        textView.includeFontPadding = false
        val raw = textView.text?.toString().orEmpty()
        // A media extension or at least two underscores marks a file-like name, which is shown on
        // one line with the middle elided.
        val looksLikeRecoveredFile = raw.contains(".wav", ignoreCase = true) ||
            raw.contains(".mp3", ignoreCase = true) ||
            raw.contains(".m4a", ignoreCase = true) ||
            raw.count { it == '_' } >= 2
        if (looksLikeRecoveredFile) {
            textView.maxLines = 1
            textView.ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        if (currentSp >= 18f && raw.length > 42 && !looksLikeRecoveredFile) {
            // Keeps at least two lines, and uses two when the current value is not positive.
            textView.maxLines = maxOf(textView.maxLines.takeIf { it > 0 } ?: 2, 2)
        }
        // Tests the size from before compaction, so text declared at 24sp or more turns bold even
        // after it shrinks.
        if (currentSp >= 24f) {
            textView.typeface = Typeface.create(textView.typeface, Typeface.BOLD)
        }
    }

    private fun compactPadding(valuePx: Int, density: Float): Int {
        val dp = valuePx / density
        val compactDp = when {
            dp >= 120f -> 86f
            dp >= 96f -> 72f
            dp >= 80f -> 62f
            dp >= 64f -> 52f
            dp >= 48f -> 40f
            dp >= 36f -> 30f
            dp >= 28f -> 24f
            else -> dp
        }
        return (compactDp * density).roundToInt()
    }

    private fun compactMargin(valuePx: Int, density: Float): Int {
        val dp = valuePx / density
        val compactDp = when {
            dp >= 80f -> 56f
            dp >= 64f -> 46f
            dp >= 48f -> 36f
            dp >= 36f -> 28f
            dp >= 28f -> 22f
            else -> dp
        }
        return (compactDp * density).roundToInt()
    }

    private fun DisplayMetrics.dpToPx(value: Int): Int = (value * density).roundToInt()
}
