/*
 * Four fixed risk grades in declaration order LOW, MEDIUM, HIGH, UNKNOWN, so an ordinal comparison
 * ranks UNKNOWN above HIGH.
 */
package app.telnetia.sales.model

enum class RiskLevel { LOW, MEDIUM, HIGH, UNKNOWN }
