/*
 * Defines three severity levels, declared in order from LOW to HIGH.
 */
package app.telnetia.adaptive

enum class SignalStrength { LOW, MEDIUM, HIGH }
