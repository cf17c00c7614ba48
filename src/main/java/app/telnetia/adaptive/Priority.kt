/*
 * Urgency level attached to each suggested follow-up action.
 */
package app.telnetia.adaptive

enum class Priority { HIGH, MEDIUM, LOW }
