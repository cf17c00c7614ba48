package app.telnetia.ui.components

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import app.telnetia.R

/**
 * What [ScoreRingView] and [ProbabilityGaugeView] draw with: a grey track, a round-capped arc over
 * it (each view picks the arc's colour) and bold centred text, all with one stroke width.
 */
internal class ArcGaugePaints(context: Context, strokeDp: Float) {
  val stroke = strokeDp * context.resources.displayMetrics.density
  val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ContextCompat.getColor(context, R.color.bg_card)
    style = Paint.Style.STROKE
    strokeWidth = stroke
  }
  val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = stroke
    strokeCap = Paint.Cap.ROUND
  }
  val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ContextCompat.getColor(context, R.color.text_primary)
    textAlign = Paint.Align.CENTER
    isFakeBoldText = true
  }
  val oval = RectF()
}
