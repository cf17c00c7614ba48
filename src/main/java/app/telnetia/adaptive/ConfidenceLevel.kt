/*
 * A three-step confidence scale whose order runs from LOW to HIGH.
 */
package app.telnetia.adaptive

enum class ConfidenceLevel { LOW, MEDIUM, HIGH }
