/*
 * Inflates the predictive card layout once at construction and caches its five child views, then
 * fills them from a HomePredictiveCard on each bind. Each bind resolves a single accent color,
 * falling back to #3B82F6 when the card's string cannot be parsed, and applies it to the ladder
 * label, the pulse bar and the CTA text. It hides the ladder for NEUTRAL and the CTA when cta is
 * null, then runs fadeUpStaggered.
 */
package app.telnetia.home

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.telnetia.R
import app.telnetia.ext.fadeUpStaggered
import app.telnetia.ext.gone
import app.telnetia.ext.onClickWithHaptic
import app.telnetia.ext.visible

/**
 * View wrapper for view_home_predictive_card.
 *
 * Caller passes a [HomePredictiveCard] and an onAction callback. The view binds
 * text + accent color and runs fadeUpStaggered on bind.
 */
class HomePredictiveCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val titleTv: TextView
    private val subtitleTv: TextView
    private val ladderTv: TextView
    private val ctaBtn: TextView
    private val pulseBar: View

    /**
     * Inflation must come first: the findViewById calls below search this view's children, which
     * exist only once the layout has been attached here.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_home_predictive_card, this, true)
        titleTv = findViewById(R.id.predictive_title)
        subtitleTv = findViewById(R.id.predictive_subtitle)
        ladderTv = findViewById(R.id.predictive_ladder)
        ctaBtn = findViewById(R.id.predictive_cta)
        pulseBar = findViewById(R.id.predictive_pulse_bar)
    }

    fun bind(card: HomePredictiveCard, onAction: (HomePredictiveCard) -> Unit) {
        // Color.parseColor throws IllegalArgumentException for malformed input such as "3B82F6"
        // without the leading '#', so a bad accent gets the fallback color and bind does not
        // crash.
        val accent = try {
            Color.parseColor(card.accent)
        } catch (_: Exception) {
            Color.parseColor("#3B82F6")
        }
        titleTv.text = card.title
        subtitleTv.text = card.subtitle

        // Ladder label; hidden for NEUTRAL.
        val ladderText = when (card.ladder) {
            HomePredictiveCard.Ladder.EMOTION -> "✨ IMPROVE CALLS"
            HomePredictiveCard.Ladder.TIME    -> "⏱ SAVE TIME"
            HomePredictiveCard.Ladder.MONEY   -> "💼 CLOSE DEALS"
            HomePredictiveCard.Ladder.NEUTRAL -> ""
        }
        if (ladderText.isEmpty()) ladderTv.gone() else {
            ladderTv.visible()
            ladderTv.text = ladderText
            ladderTv.setTextColor(accent)
        }

        // Leading pulse bar tinted to the card's accent.
        (pulseBar.background as? android.graphics.drawable.GradientDrawable)
            ?.setColor(accent) ?: pulseBar.setBackgroundColor(accent)

        // Primary CTA. Card may be informational-only (cta = null).
        if (card.cta != null) {
            ctaBtn.visible()
            ctaBtn.text = card.cta
            ctaBtn.setTextColor(accent)
            ctaBtn.onClickWithHaptic { onAction(card) }
        } else {
            ctaBtn.gone()
        }

        fadeUpStaggered()
    }
}
