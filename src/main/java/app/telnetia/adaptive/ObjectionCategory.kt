/*
 * Kinds of objection; the generator's titles use each name lowercased, underscores spaced.
 */
package app.telnetia.adaptive

enum class ObjectionCategory {
    PRICE,
    TRUST,
    TIMING,
    COMPETITOR,
    APPROVAL_REQUIRED,
    BUDGET,
    FEATURE_MISSING,
    CONFUSION,
    NEED_MORE_DETAILS,
    NOT_INTERESTED,
    PAYMENT_RISK,
    UNKNOWN,
}
