package app.telnetia.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.telnetia.nav.ScreenAccent

/**
 * Soft round glow behind a bottom-navigation tab. `BottomNavController` finds it in each tab by the
 * tag "halo", tints it with the tab's accent and lights it only for the selected tab.
 */
class TabHaloView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var accent = ScreenAccent.PULSE_BLUE
    private var active = false

    init {
        // Drawn behind the tab's icon and label; it must never take their taps.
        isClickable = false
        isFocusable = false
        alpha = 0f
    }

    fun applyAccent(color: Int) {
        accent = color
        invalidate()
    }

    fun setActive(active: Boolean) {
        if (this.active == active && alpha == (if (active) 1f else 0f)) return
        this.active = active
        animate().cancel()
        animate().alpha(if (active) 1f else 0f).setDuration(180L).start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A translucent disc of the accent colour, as large as the shorter side allows.
        paint.color = (accent and 0x00FFFFFF) or (0x33 shl 24)
        val r = minOf(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, r, paint)
    }
}
