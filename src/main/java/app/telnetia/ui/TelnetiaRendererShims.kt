/*
 * Builds fixed placeholder screens for the app's feature areas; each shows a title, a subtitle and
 * a connected marker, and none loads data. Every feature name has three overloads. The Context
 * version returns a detached view, and the Activity version casts to Context and delegates to it.
 * The ViewGroup version replaces the parent's children with the view and uses shorter subtitles.
 * All three routes build the view through buildRendererShim.
 */
package app.telnetia.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Converts dp to whole pixels with the screen density and rounds to the nearest pixel; for
 * example, 20 dp at density 2.75 gives 55 px.
 */
private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

private fun buildRendererShim(context: Context, title: String, subtitle: String): View {
    val root = FrameLayout(context).apply {
        setBackgroundColor(Color.rgb(2, 8, 24))
        setPadding(context.dp(20), context.dp(20), context.dp(20), context.dp(20))
    }

    val text = TextView(context).apply {
        // appendLine ends each piece with a newline, so the text reads title, blank line,
        // subtitle, blank line, marker, and the marker has no trailing newline.
        this.text = buildString {
            appendLine(title)
            appendLine()
            appendLine(subtitle)
            appendLine()
            append("✅ Renderer connected")
        }
        textSize = 18f
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        // Adds 4 dp of extra space between lines, while the multiplier of 1.0 keeps the normal
        // line height.
        setLineSpacing(context.dp(4).toFloat(), 1.0f)
        setPadding(context.dp(20), context.dp(20), context.dp(20), context.dp(20))
    }

    // The text fills the whole frame, so its center gravity centers the block in the padded area
    // and not just within its own bounds.
    root.addView(
        text,
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    )

    return root
}

private fun attachRendererShim(parent: ViewGroup, title: String, subtitle: String): View {
    val view = buildRendererShim(parent.context, title, subtitle)
    // Every child already in the parent is discarded, so the parent holds only the shim
    // afterwards; the return value is the shim, not the parent.
    parent.removeAllViews()
    parent.addView(
        view,
        ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    )
    return view
}

// Context renderers
fun renderCoach(context: Context): View = buildRendererShim(context, "AI Coach", "Guided coaching and next actions for every audio.")
fun renderSummary(context: Context): View = buildRendererShim(context, "AI Summary", "Transcript, tone, context, risks, and action points.")
fun renderDeal(context: Context): View = buildRendererShim(context, "Deal Summaries", "Signals, objections, commitments, and opportunities.")
fun renderFollowup(context: Context): View = buildRendererShim(context, "Follow-up", "Drafts, reminders, and next-step tracking.")
fun renderSecurity(context: Context): View = buildRendererShim(context, "Security", "Visible recording, import, upload, and privacy safety.")
fun renderTranscription(context: Context): View = buildRendererShim(context, "Transcription", "Queue-safe transcription with clear retry protection.")
fun renderPremium(context: Context): View = buildRendererShim(context, "Telnetia Premium", "Secure credits, wallet stability, and premium processing.")

// Activity overloads
fun renderCoach(activity: Activity): View = renderCoach(activity as Context)
fun renderSummary(activity: Activity): View = renderSummary(activity as Context)
fun renderDeal(activity: Activity): View = renderDeal(activity as Context)
fun renderFollowup(activity: Activity): View = renderFollowup(activity as Context)
fun renderSecurity(activity: Activity): View = renderSecurity(activity as Context)
fun renderTranscription(activity: Activity): View = renderTranscription(activity as Context)
fun renderPremium(activity: Activity): View = renderPremium(activity as Context)

// Insertion helper
fun renderCoach(parent: ViewGroup): View = attachRendererShim(parent, "AI Coach", "Guided coaching and next actions.")
fun renderSummary(parent: ViewGroup): View = attachRendererShim(parent, "AI Summary", "Transcript, tone, risks, and actions.")
fun renderDeal(parent: ViewGroup): View = attachRendererShim(parent, "Deal Summaries", "Signals and opportunities.")
fun renderFollowup(parent: ViewGroup): View = attachRendererShim(parent, "Follow-up", "Drafts, reminders, and next steps.")
fun renderSecurity(parent: ViewGroup): View = attachRendererShim(parent, "Security", "Recording and privacy guardrails.")
fun renderTranscription(parent: ViewGroup): View = attachRendererShim(parent, "Transcription", "Queue-safe transcription.")
fun renderPremium(parent: ViewGroup): View = attachRendererShim(parent, "Telnetia Premium", "Credits and premium processing.")
