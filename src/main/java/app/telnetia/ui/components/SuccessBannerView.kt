/*
 * Shows a centred bold white message that slides down from 120 pixels above its resting place,
 * waits, then fades out while sliding back up. Each show call resets position and alpha, then
 * chains the drop, a delayed post and an exit animation that ends by setting the view GONE.
 */
package app.telnetia.ui.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

/**
 * Overlay banner at the top of the screen — drops down on show,
 * auto-dismisses after [holdMs]. Animated via ViewPropertyAnimator.
 */
class SuccessBannerView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

  private val text: TextView = TextView(context).apply {
    setTextColor(0xFFFFFFFF.toInt())
    textSize = 14f
    gravity = Gravity.CENTER
    typeface = Typeface.DEFAULT_BOLD
    layoutParams = LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT,
      Gravity.CENTER,
    )
  }

  init {
    setPadding(48, 32, 48, 32)
    addView(text)
    alpha = 1f
    translationY = -120f
    visibility = GONE
  }

  fun show(message: String, holdMs: Long = 1_500L) {
    text.text = message
    visibility = VISIBLE
    alpha = 1f
    // Resetting here makes a repeat call drop from the same offset the init block sets.
    translationY = -120f

    animate()
      .alpha(1f)
      .translationY(0f)
      .setDuration(280)
      .setInterpolator(OvershootInterpolator(1.4f))
      .withEndAction {
        // The hold starts after the drop ends, so with the defaults the banner is gone after about
        // 280 + 1500 + 220 = 2000 ms.
        postDelayed({
          animate()
            .alpha(0f)
            .translationY(-120f)
            .setDuration(220)
            .setInterpolator(FastOutSlowInInterpolator())
            .withEndAction { visibility = GONE }
            .start()
        }, holdMs)
      }
      .start()
  }
}
