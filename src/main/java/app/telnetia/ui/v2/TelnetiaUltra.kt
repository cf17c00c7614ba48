/*
 * Renders shared UI pieces: status chips, full-container empty, error and loading states, a wallet
 * balance chip and a time-of-day greeting. A raw status string goes through Status.fromAny to an
 * enum entry, which supplies the chip's label, background drawable and text color; bindStatusChip
 * then applies these to a TextView. Each show method clears its container and inflates one layout
 * into it, so calling one replaces whatever another put there. The object holds no fields and only
 * writes to the views passed in.
 */
package app.telnetia.ui.v2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.telnetia.R
import app.telnetia.util.SilentCatch

/**
 * Small, dependency-free helpers for rendering status chips, empty/error/loading states,
 * the wallet chip and the greeting header.
 */
object TelnetiaUltra {

    /** Status set used by the status chips. */
    enum class Status(val label: String, val chipBg: Int, val chipColor: Int) {
        /**
         * Each entry pairs the chip text with a drawable resource for the background and a color
         * resource for the text; bindStatusChip resolves both against the view's context.
         */
        READY("READY",
            R.drawable.ultra_chip_status_ready, R.color.ultra_state_ready),
        QUEUED("QUEUED",
            R.drawable.ultra_chip_status_queued, R.color.ultra_state_queued),
        UPLOADING("UPLOADING",
            R.drawable.ultra_chip_status_uploading, R.color.ultra_state_uploading),
        TRANSCRIBING("TRANSCRIBING",
            R.drawable.ultra_chip_status_transcribing, R.color.ultra_state_transcribing),
        ANALYZING("ANALYZING",
            R.drawable.ultra_chip_status_analyzing, R.color.ultra_state_analyzing),
        COMPLETED("COMPLETED",
            R.drawable.ultra_chip_status_completed, R.color.ultra_state_completed),
        FAILED("FAILED",
            R.drawable.ultra_chip_status_failed, R.color.ultra_state_failed),
        CANCELLED("CANCELLED",
            R.drawable.ultra_chip_status_cancelled, R.color.ultra_state_cancelled),
        // Low-confidence / manual review.
        LOW_CONF("REVIEW",
            R.drawable.ultra_chip_status_low_conf, R.color.ultra_state_low_conf);

        companion object {
            /** Map raw backend / transcript states to a UI status. Tolerant of nulls + variants. */
            fun fromAny(raw: String?): Status {
                // Trimming and upper-casing make " pending " and "Pending" both map to QUEUED;
                // null input becomes empty and so takes the else branch.
                val s = raw?.trim()?.uppercase().orEmpty()
                // Many backend spellings collapse onto one status, e.g. "FAILED_REFUNDED" and
                // "ERROR" both give FAILED; any unlisted value gives READY instead of throwing.
                return when (s) {
                    "READY", "DISCOVERED", "CONFIRMED", "CREDIT_ESTIMATED",
                    "NOT_PROCESSED", "SELECTED" -> READY
                    "QUEUED", "RESERVED", "PENDING" -> QUEUED
                    "UPLOADING", "IN_PROGRESS_UPLOAD" -> UPLOADING
                    "TRANSCRIBING", "IN_PROGRESS_TRANSCRIBE" -> TRANSCRIBING
                    "ANALYZING", "PROCESSING", "VALIDATING_RESULT",
                    "AI_ANALYZING", "QUALITY_CHECKING",
                    "FALLBACK_SWITCHING", "IN_PROGRESS" -> ANALYZING
                    "COMPLETED", "DONE", "SUCCESS" -> COMPLETED
                    "FAILED", "FAILED_FINAL", "FAILED_RETRYABLE",
                    "FAILED_REFUNDED", "ERROR" -> FAILED
                    "CANCELLED", "CANCELED" -> CANCELLED
                    "LOW_CONF", "LOW_CONFIDENCE_DONE" -> LOW_CONF
                    else -> READY
                }
            }
        }
    }

    /** Bind a status chip onto an existing TextView. */
    @JvmStatic
    fun bindStatusChip(view: TextView, raw: String?) {
        val st = Status.fromAny(raw)
        val ctx = view.context
        // The drawable and color lookups are wrapped separately, so a failure in one does not stop
        // the other or the label; failures go to SilentCatch.record instead of being thrown.
        runCatching { view.background = ContextCompat.getDrawable(ctx, st.chipBg) }
            .onFailure { SilentCatch.record(it) }
        @Suppress("DEPRECATION")
        runCatching { view.setTextColor(ContextCompat.getColor(ctx, st.chipColor)) }
            .onFailure { SilentCatch.record(it) }
        // The label is set unconditionally, even if both resource lookups failed.
        view.text = st.label
    }

    /** Inflate the standardized Ultra empty state into a target container. */
    @JvmStatic
    @JvmOverloads
    fun showEmpty(
        container: ViewGroup,
        title: String = "Nothing here yet",
        message: String = "Once Telnetia finds new audio, it will show up here.",
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null
    ) {
        // Clearing first leaves the new view as the only child, replacing any loading or error
        // view shown before.
        container.removeAllViews()
        val inflater = LayoutInflater.from(container.context)
        // attachToRoot is false so the container's layout params are used, but the view is only
        // added after its texts are filled in.
        val v = inflater.inflate(R.layout.ultra_state_empty, container, false)
        // Lookups are nullable, so a layout without one of these ids still works; that part is
        // just skipped.
        v.findViewById<TextView?>(R.id.ultra_empty_title)?.text = title
        v.findViewById<TextView?>(R.id.ultra_empty_message)?.text = message
        v.findViewById<TextView?>(R.id.ultra_empty_action)?.apply {
            // The action button shows only when both a label and a callback are given; either one
            // alone hides it.
            if (actionLabel != null && onAction != null) {
                text = actionLabel
                visibility = View.VISIBLE
                setOnClickListener { onAction() }
            } else {
                visibility = View.GONE
            }
        }
        container.addView(v)
    }

    /** Inflate the standardized Ultra error state. */
    @JvmStatic
    @JvmOverloads
    fun showError(
        container: ViewGroup,
        title: String = "Something went wrong",
        message: String = "We couldn't load this right now. Check your connection and try again.",
        retryLabel: String = "Retry",
        onRetry: (() -> Unit)? = null
    ) {
        container.removeAllViews()
        val inflater = LayoutInflater.from(container.context)
        val v = inflater.inflate(R.layout.ultra_state_error, container, false)
        v.findViewById<TextView?>(R.id.ultra_error_title)?.text = title
        v.findViewById<TextView?>(R.id.ultra_error_message)?.text = message
        v.findViewById<TextView?>(R.id.ultra_error_retry)?.apply {
            text = retryLabel
            // retryLabel always has a value, so visibility depends only on whether onRetry was
            // supplied.
            if (onRetry != null) {
                setOnClickListener { onRetry() }
                visibility = View.VISIBLE
            } else visibility = View.GONE
        }
        container.addView(v)
    }

    /** Inflate the standardized Ultra loading state. */
    @JvmStatic
    fun showLoading(container: ViewGroup) {
        container.removeAllViews()
        val inflater = LayoutInflater.from(container.context)
        // The loading layout is added as is; it has no texts or callbacks to bind.
        val v = inflater.inflate(R.layout.ultra_state_loading, container, false)
        container.addView(v)
    }

    /** Format a wallet/credit chip text. Pass null when balance is unknown. */
    @JvmStatic
    fun setWalletChipText(
        view: TextView,
        balance: Long?,
        syncing: Boolean,
        loggedOut: Boolean = false
    ) {
        // Checks run in order: logged out always shows a dash, an unknown balance shows "Syncing…"
        // or a dash, and a known balance shows as a plain number whether or not syncing, e.g. 42
        // with syncing true gives "42".
        view.text = when {
            loggedOut -> "—"           // em dash
            balance == null && syncing -> "Syncing…"
            balance == null -> "—"
            syncing -> "$balance"
            else -> "$balance"
        }
    }

    /** Time-based greeting for the current local hour. */
    @JvmStatic
    fun greetingForNow(): String {
        // HOUR_OF_DAY is 0 to 23 in the device's default time zone; e.g. 14 gives afternoon, while
        // 22, 23 and 0 to 4 fall to the else branch.
        val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        return when (h) {
            in 5..11 -> "Good morning"
            in 12..16 -> "Good afternoon"
            in 17..21 -> "Good evening"
            else -> "Good night"
        }
    }

    /** Bind a Greeting TextView. */
    @JvmStatic
    fun bindGreeting(view: TextView) {
        // The greeting is computed once per call and does not update on its own as the hour
        // changes.
        view.text = greetingForNow()
    }
}
