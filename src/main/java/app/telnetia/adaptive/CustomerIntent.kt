/*
 * Customer intent labels; the coaching summary prints them with underscores shown as spaces.
 */
package app.telnetia.adaptive

enum class CustomerIntent {
    READY_TO_BUY,
    INTERESTED,
    CONFUSED,
    PRICE_SENSITIVE,
    NEEDS_TRUST,
    NEEDS_APPROVAL,
    COMPARING_COMPETITOR,
    NOT_INTERESTED,
    ANGRY,
    NEUTRAL,
    PERSONAL,
    UNKNOWN
}
