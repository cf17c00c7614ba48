/*
 * Builds a pricing screen in code and shows deal advice for one product. onCreate places a scroll
 * column inside the layout's v2_root frame and stores the three inputs and four output TextViews
 * in lateinit fields. The compute button leads to compute, which checks the inputs, fills the
 * three metric rows from local arithmetic and then calls fetchMarketBand. That method posts the
 * prices to the backend and rewrites the market band, and sometimes the close price, from the
 * reply. The lateinit fields are set only in onCreate, and compute runs only from the button
 * created there.
 */
package app.telnetia.ui.v2

import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Product Intelligence: a seller enters their cost price and listed price and
 * gets margin, the safe lowest discount, a suggested close price, and (when the
 * backend is reachable) a market price band.
 */
class ProductIntelligenceV2Activity : BaseV2Activity() {

    /**
     * The blank feature layout supplies only the v2_root frame; all visible content is added to it
     * in onCreate.
     */
    override fun layoutRes(): Int = app.telnetia.R.layout.v2_activity_feature_blank

    private lateinit var costInput: EditText
    private lateinit var priceInput: EditText
    private lateinit var competitorInput: EditText
    private lateinit var marginValue: TextView
    private lateinit var floorValue: TextView
    private lateinit var closeValue: TextView
    private lateinit var marketBand: TextView
    /**
     * Holds the request for the most recent compute, so the next compute can cancel it before
     * starting its own.
     */
    private var marketJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep content from drawing under the status/nav bars.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        // Failures from both system-bar and push setup are swallowed, so the screen still builds
        // if either call throws.
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        val root = findViewById<FrameLayout>(app.telnetia.R.id.v2_root)

        // The column is filled first, then placed in the scroll view, which goes into root at the
        // end of onCreate.
        val scroll = V2FeatureUi.screen(this)
        val col = V2FeatureUi.column(this)
        col.addView(V2FeatureUi.headerRow(this, "Product Intel") { finish() })
        col.addView(V2FeatureUi.subtitle(this,
            "Enter the seller cost and listed price. We compute margin, the safe discount floor, and a suggested close."))

        val inputCard = V2FeatureUi.card(this, 18)
        inputCard.addView(V2FeatureUi.cardTitle(this, "Pricing inputs"))
        costInput = numberField("Seller cost (₹)")
        priceInput = numberField("Listed price (₹)")
        competitorInput = numberField("Competitor price (optional, ₹)")
        inputCard.addView(costInput)
        inputCard.addView(priceInput)
        inputCard.addView(competitorInput)
        inputCard.addView(V2FeatureUi.primaryButton(this, "✦  Compute deal advice") { compute() })
        col.addView(inputCard)

        col.addView(V2FeatureUi.sectionLabel(this, "Deal advice", 22))
        val metricsCard = V2FeatureUi.card(this)
        metricsCard.addView(V2FeatureUi.cardTitle(this, "Margin & boundaries"))
        // metricRow returns only the value TextView; its row is reached through parent when the
        // rows are added to the card.
        marginValue = metricRow("Margin", "—")
        floorValue = metricRow("Safe discount floor", "—")
        closeValue = metricRow("Suggested close price", "—")
        // Each metric row is its own horizontal LinearLayout; add them as children.
        metricsCard.addView((marginValue.parent) as ViewGroup)
        metricsCard.addView((floorValue.parent) as ViewGroup)
        metricsCard.addView((closeValue.parent) as ViewGroup)
        col.addView(metricsCard)

        val marketCard = V2FeatureUi.card(this)
        marketCard.addView(V2FeatureUi.cardTitle(this, "Market band"))
        marketBand = V2FeatureUi.cardBody(this, "Tap compute to fetch market context.")
        marketCard.addView(marketBand)
        col.addView(marketCard)

        scroll.addView(col)
        root.addView(scroll)
    }

    private fun numberField(hint: String): EditText {
        val ctx = this
        return EditText(ctx).apply {
            this.hint = hint
            // The decimal flag allows fractional prices; without the signed flag the keyboard
            // offers no minus sign.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setTextColor(ContextCompat.getColor(ctx, app.telnetia.R.color.v2_text_primary))
            setHintTextColor(ContextCompat.getColor(ctx, app.telnetia.R.color.v2_text_secondary))
            setBackgroundResource(app.telnetia.R.drawable.v2_card_bg)
            setPadding(V2FeatureUi.dp(ctx, 12), V2FeatureUi.dp(ctx, 12),
                V2FeatureUi.dp(ctx, 12), V2FeatureUi.dp(ctx, 12))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = V2FeatureUi.dp(ctx, 10)
            }
            textSize = 16f
        }
    }

    /** Simple horizontal row: small muted label on the left, larger primary value. */
    private fun metricRow(label: String, value: String): TextView {
        val ctx = this
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = V2FeatureUi.dp(ctx, 10)
            }
        }
        row.addView(TextView(ctx).apply {
            text = label
            setTextColor(ContextCompat.getColor(ctx, app.telnetia.R.color.v2_text_secondary))
            textSize = 14f
            // Zero width with weight 1 lets the label take all spare width, which pushes the value
            // to the right edge.
            layoutParams = LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        })
        val valueTv = TextView(ctx).apply {
            text = value
            setTextColor(ContextCompat.getColor(ctx, app.telnetia.R.color.v2_text_primary))
            textSize = 16f
        }
        row.addView(valueTv)
        return valueTv
    }

    private fun compute() {
        val cost = costInput.text.toString().toDoubleOrNull()
        val price = priceInput.text.toString().toDoubleOrNull()
        // A price of zero would divide by zero in the margin formula. On rejection only the market
        // band changes, so the metric rows keep their previous results.
        if (cost == null || price == null || cost <= 0 || price <= 0) {
            marketBand.text = "Enter both cost and listed price."
            return
        }
        // Margin is a share of the listed price: cost 800 and price 1000 give (200 / 1000) × 100 =
        // 20%.
        val margin = ((price - cost) / price) * 100.0
        // The floor sits 5% above cost: a cost of 800 gives 840.
        val floor = cost * 1.05
        // The suggestion gives away 30% of the gross profit: 1000 − 200 × 0.30 = 940.
        val close = price - (price - cost) * 0.30
        marginValue.text = "${margin.roundToInt()}%"
        floorValue.text = "₹${floor.roundToInt()}"
        closeValue.text = "₹${close.roundToInt()}"
        // This placeholder stays until the coroutine writes the backend result or the fallback
        // text.
        marketBand.text = "Market estimate unavailable — checking…"
        fetchMarketBand(cost, price)
    }

    private fun fetchMarketBand(cost: Double, price: Double) {
        // lifecycleScope cancels this work when the activity is destroyed, so a late response
        // never touches views of a finished screen. A newer compute replaces any request
        // still in flight, so only the latest inputs update the views.
        marketJob?.cancel()
        // lifecycleScope launches on the main thread, so the view writes inside this block run on
        // the UI thread.
        marketJob = lifecycleScope.launch {
            val body = JSONObject().apply {
                put("cost", cost)
                put("listed_price", price)
                // The competitor price is read when the request is built, and the key is left out
                // when the field is blank or not a number.
                competitorInput.text.toString().toDoubleOrNull()?.let { put("competitor_price", it) }
            }
            val outcome = V2BackendBridge.postJson(
                this@ProductIntelligenceV2Activity,
                "/api/mobile/product/intelligence",
                body
            )
            // A job cancelled by a newer compute stops here, even if its response has already
            // arrived.
            if (!isActive) return@launch
            if (outcome is V2BackendBridge.Outcome.Ok) {
                // optDouble returns NaN when a key is missing or not numeric, which marks that end
                // of the band as absent.
                val lo = outcome.value.optDouble("market_low", Double.NaN)
                val hi = outcome.value.optDouble("market_high", Double.NaN)
                // Both ends are needed for a band: low 850.4 and high 1199.6 show as "₹850 –
                // ₹1200", and a missing end gives the no-data message instead.
                marketBand.text = if (!lo.isNaN() && !hi.isNaN()) {
                    "Market band: ₹${lo.roundToInt()} – ₹${hi.roundToInt()}"
                } else {
                    "Market estimate unavailable — backend has no data for this category."
                }
                // Backend may override the suggested close with its own number.
                outcome.value.optDouble("suggested_price", Double.NaN).takeIf { !it.isNaN() }
                    ?.let { closeValue.text = "₹${it.roundToInt()}" }
            } else {
                // Fallback: the local margin math above still stands.
                marketBand.text = "Market estimate unavailable — using local margin math only."
            }
        }
    }
}
