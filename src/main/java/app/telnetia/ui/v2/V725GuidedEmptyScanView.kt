/*
 * Builds a full-screen overlay in code, with a centered rounded card that asks the user to start
 * an audio scan and then shows its progress. The init block creates the card's seven child views
 * once. After that, setState only swaps their texts and toggles the spinner and the button between
 * the idle and scanning looks. The host reacts to the button through onStartScan. The overlay is
 * clickable itself, so touches outside the card are consumed instead of reaching views beneath it.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class V725GuidedEmptyScanView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Read at tap time, so it can be assigned or replaced after construction; while it is null,
     * taps do nothing.
     */
    var onStartScan: (() -> Unit)? = null

    private val iconView = TextView(context)
    private val titleView = TextView(context)
    private val bodyView = TextView(context)
    private val progressView = ProgressBar(context)
    private val buttonView = TextView(context)
    private val stepsView = TextView(context)
    private val privacyView = TextView(context)

    init {
        isClickable = true
        // The overlay takes touches but stays out of focus traversal, leaving focus to the button.
        isFocusable = false
        setPadding(dp(18), dp(16), dp(18), dp(16))
        // Eight hex digits parse as AARRGGBB, so alpha 0xF2 (242 of 255) leaves the backdrop
        // slightly see-through.
        setBackgroundColor(Color.parseColor("#F2070D1A"))

        val card = LinearLayout(context)
        card.orientation = LinearLayout.VERTICAL
        card.gravity = Gravity.CENTER_HORIZONTAL
        card.setPadding(dp(22), dp(26), dp(22), dp(24))
        card.background = rounded("#111827", "#2563EB", 1, 28)
        // Gravity.CENTER on FrameLayout params centers the wrap-content card vertically; it spans
        // the full width minus 2 dp on each side.
        val cardParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        cardParams.leftMargin = dp(2)
        cardParams.rightMargin = dp(2)
        addView(card, cardParams)

        iconView.text = "🎧"
        iconView.textSize = 44f
        iconView.gravity = Gravity.CENTER
        iconView.includeFontPadding = false
        card.addView(iconView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        titleView.text = "No scanned audio yet"
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 24f
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.gravity = Gravity.CENTER
        titleView.includeFontPadding = true
        val titleParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleParams.topMargin = dp(14)
        card.addView(titleView, titleParams)

        bodyView.text = "Tap Start Scan to find audio files. Your inbox will fill here automatically."
        bodyView.setTextColor(Color.parseColor("#CBD5E1"))
        bodyView.textSize = 16f
        bodyView.gravity = Gravity.CENTER
        // Adds a fixed 3 dp gap per line, with a multiplier of 1.0 so the font's own spacing is
        // unchanged.
        bodyView.setLineSpacing(dp(3).toFloat(), 1.0f)
        val bodyParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bodyParams.topMargin = dp(10)
        card.addView(bodyView, bodyParams)

        progressView.isIndeterminate = true
        // Hidden until setState is called with scanning set to true.
        progressView.visibility = View.GONE
        val progressParams = LinearLayout.LayoutParams(dp(48), dp(48))
        progressParams.topMargin = dp(18)
        card.addView(progressView, progressParams)

        buttonView.text = "⚡ Start Scan"
        buttonView.setTextColor(Color.WHITE)
        buttonView.textSize = 18f
        buttonView.typeface = Typeface.DEFAULT_BOLD
        buttonView.gravity = Gravity.CENTER
        buttonView.setPadding(dp(18), dp(15), dp(18), dp(15))
        buttonView.background = buttonBackground()
        buttonView.isClickable = true
        buttonView.isFocusable = true
        buttonView.setOnClickListener { onStartScan?.invoke() }
        val buttonParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buttonParams.topMargin = dp(22)
        card.addView(buttonView, buttonParams)

        // The initial texts match the idle branch of setState, so setState(false, "", false)
        // restores exactly this look.
        stepsView.text = "1. Scan files   2. Review inbox   3. Process selected audio"
        stepsView.setTextColor(Color.parseColor("#93A4BC"))
        stepsView.textSize = 13f
        stepsView.gravity = Gravity.CENTER
        stepsView.setLineSpacing(dp(2).toFloat(), 1.0f)
        val stepsParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        stepsParams.topMargin = dp(16)
        card.addView(stepsView, stepsParams)

        privacyView.text = "🔒 Private local scan. Your files stay on this device."
        privacyView.setTextColor(Color.parseColor("#64748B"))
        privacyView.textSize = 12f
        privacyView.gravity = Gravity.CENTER
        val privacyParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        privacyParams.topMargin = dp(10)
        card.addView(privacyView, privacyParams)
    }

    fun setState(scanning: Boolean, message: String, empty: Boolean) {
        // Trimming makes a whitespace-only message count as empty.
        val safeMessage = message.trim()
        if (scanning) {
            iconView.text = "🔎"
            titleView.text = "Scanning your audio files"
            bodyView.text = if (safeMessage.isNotEmpty()) safeMessage else "Reading your selected folder. You can browse demos, pricing, or Inbox while scanning."
            progressView.visibility = View.VISIBLE
            // Hiding the button while scanning removes this view's way to start a second scan.
            buttonView.visibility = View.GONE
            stepsView.text = "Live update: finding files. You can use Telnetia while we scan."
            privacyView.text = "You can leave this screen. Telnetia scans in the background."
        } else {
            iconView.text = "🎧"
            // When idle, the message is never shown; it only picks the wording. The "not found"
            // text needs both empty and a non-blank message, so setState(false, "", true) still
            // shows the first-run prompt.
            titleView.text = if (empty && safeMessage.isNotEmpty()) "No audio found yet" else "No scanned audio yet"
            bodyView.text = if (empty && safeMessage.isNotEmpty()) "Scan finished but no audio files were found. Choose the correct recordings folder and scan again." else "Tap Start Scan to find audio files. Your inbox will fill here automatically."
            progressView.visibility = View.GONE
            buttonView.visibility = View.VISIBLE
            stepsView.text = "1. Scan files   2. Review inbox   3. Process selected audio"
            privacyView.text = "🔒 Private local scan. Your files stay on this device."
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
     * 0.5, truncated to 28 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Rounded rectangle with a solid fill and an outline, with stroke width and radius given in
     * dp; the card uses 1 dp and 28 dp.
     */
    private fun rounded(fill: String, stroke: String, strokeDp: Int, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(Color.parseColor(fill))
            setStroke(dp(strokeDp), Color.parseColor(stroke))
        }
    }

    /**
     * A left-to-right gradient between two colors, with 26 dp corners.
     */
    private fun buttonBackground(): GradientDrawable {
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.parseColor("#2563EB"), Color.parseColor("#06B6D4"))
        ).apply { cornerRadius = dp(26).toFloat() }
    }
}
