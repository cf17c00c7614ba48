/*
 * Draws a score as a full track ring, an arc from twelve o'clock in proportion to the score, and
 * the number centred inside.
 */
package app.telnetia.ui.v2

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class ScoreCircleView @JvmOverloads constructor(c: Context, a: AttributeSet? = null) : View(c, a) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1E293B.toInt(); style = Paint.Style.STROKE; strokeWidth = 14f; strokeCap = Paint.Cap.ROUND }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF22C55E.toInt(); style = Paint.Style.STROKE; strokeWidth = 14f; strokeCap = Paint.Cap.ROUND }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF8FAFC.toInt(); textAlign = Paint.Align.CENTER; textSize = 56f; isFakeBoldText = true }
    private var sweep = 0f
    private var label = "0"
    fun setScore(value: Int, max: Int = 100) {
        // The value is clamped to 0..max, so 75 of 100 gives 270 degrees.
        val target = (value.coerceIn(0, max).toFloat() / max) * 360f
        ValueAnimator.ofFloat(0f, target).apply {
            duration = 900
            // The label comes from the current sweep, so the number counts up with the arc; at 135
            // degrees with max 100 it shows 37.
            addUpdateListener { sweep = it.animatedValue as Float; label = ((sweep/360f)*max).toInt().toString(); invalidate() }
            start()
        }
    }
    override fun onDraw(c: Canvas) {
        val pad = 24f
        // The ring is inset by 24 so the 14-wide stroke stays inside the view's bounds.
        val r = RectF(pad, pad, width - pad, height - pad)
        c.drawArc(r, 0f, 360f, false, track)
        c.drawArc(r, -90f, sweep, false, arc)
        // Adding a third of textSize lowers the baseline so the digits sit roughly centred.
        c.drawText(label, width/2f, height/2f + text.textSize/3f, text)
    }
}
