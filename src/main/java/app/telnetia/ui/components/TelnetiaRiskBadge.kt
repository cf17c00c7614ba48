/*
 * Inflates a named layout into this FrameLayout at construction and keeps its label TextView.
 * setRisk maps a RiskLevel to a fixed label and a drawable name, swaps the background when that
 * drawable exists, and writes the label text.
 */
package app.telnetia.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import app.telnetia.sales.model.RiskLevel

/**
 * TelnetiaRiskBadge — chip that shows a [RiskLevel] label on the matching
 * Telnetia risk background (UNKNOWN uses the neutral chip). Optionally appends
 * a score suffix.
 */
class TelnetiaRiskBadge @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val text: TextView

    init {
        val layoutId = context.resources.getIdentifier(
            "telnetia_view_risk_badge", "layout", context.packageName
        )
        LayoutInflater.from(context).inflate(layoutId, this, true)
        val textId = context.resources.getIdentifier(
            "telnetia_risk_badge_text", "id", context.packageName
        )
        text = findViewById(textId)
    }

    fun setRisk(level: RiskLevel, score: Int? = null) {
        // The when covers every RiskLevel, so each level gets a label. If a background drawable is
        // absent, the previous background stays.
        val (label, bgName) = when (level) {
            RiskLevel.LOW -> "Low" to "telnetia_bg_risk_low"
            RiskLevel.MEDIUM -> "Medium" to "telnetia_bg_risk_medium"
            RiskLevel.HIGH -> "High" to "telnetia_bg_risk_high"
            RiskLevel.UNKNOWN -> "Unknown" to "telnetia_bg_chip"
        }
        val bgRes = resources.getIdentifier(bgName, "drawable", context.packageName)
        if (bgRes != 0) setBackgroundResource(bgRes)
        // HIGH with score 87 shows "High · 87"; a null score shows just "High".
        text.text = if (score != null) "$label · $score" else label
    }
}
