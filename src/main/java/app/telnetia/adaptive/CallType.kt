/*
 * Call categories that the keyword classifier can assign; UNKNOWN covers anything that matches
 * nothing.
 */
package app.telnetia.adaptive

enum class CallType {
    SALES,
    FOLLOW_UP,
    NEGOTIATION,
    CUSTOMER_SUPPORT,
    COMPLAINT,
    PAYMENT,
    APPOINTMENT,
    INTERNAL_TEAM,
    RECRUITMENT,
    MARKETING,
    PERSONAL,
    VENDOR,
    RANDOM_AUDIO,
    UNKNOWN
}
