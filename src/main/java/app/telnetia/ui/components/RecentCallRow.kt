package app.telnetia.ui.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.telnetia.R

/**
 * One row of the dashboard's recent calls: the contact's name over "time · duration". The
 * dashboard makes the row clickable and sets its layout params itself, so the row only lays out
 * and fills its two lines.
 */
class RecentCallRow @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val nameView = TextView(context).apply {
        textSize = 16f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(ContextCompat.getColor(context, R.color.v2_text_primary))
    }
    private val metaView = TextView(context).apply {
        textSize = 13f
        setTextColor(ContextCompat.getColor(context, R.color.v2_text_secondary))
    }

    init {
        orientation = VERTICAL
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        setBackgroundColor(ContextCompat.getColor(context, R.color.bg_card))
        addView(nameView)
        addView(metaView)
    }

    /** A blank time label or duration is left out, so the meta line never starts or ends with " · ". */
    fun bind(name: String, timeLabel: String, duration: String) {
        nameView.text = name
        metaView.text = listOf(timeLabel, duration).filter { it.isNotBlank() }.joinToString(" · ")
    }
}
