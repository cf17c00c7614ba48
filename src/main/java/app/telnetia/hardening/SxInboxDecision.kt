/*
 * Immutable result of SxInbox.decide, bundling view, primary action, label and summary.
 */
package app.telnetia.hardening

data class SxInboxDecision(
    val view: SxInboxView,
    val primaryAction: SxPrimaryAction,
    val primaryLabel: String,
    val showEmptyState: Boolean,
    val summary: String,
)
